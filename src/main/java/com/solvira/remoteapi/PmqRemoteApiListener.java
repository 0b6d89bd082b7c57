package com.solvira.remoteapi;

/** Callback interface for Remote API events. */
public abstract class PmqRemoteApiListener {
    /** Called upon successful license validation. */
    public void onLicenseValidationSuccess() {}
    /** Called upon failed license validation. */
    public void onLicenseValidationError() {}
}
