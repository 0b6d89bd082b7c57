/*
 * Tests the remote API helper that the menu keeps in mPmqHelper: the licence dialog, the
 * no-network case, and the update and promo dialogs with their HTML. Where ShadowCall is
 * configured, each request returns its static answer, or a refusal for a verify request. The tests
 * fill the answer before a check and call idle() to deliver the result. The helper's timestamps
 * are kept in the "pmq_api" shared preferences, and removing them lets a check run again.
 */
package cz.dorvaria.game;

import static cz.dorvaria.game.MainMenuTest.row;
import static cz.dorvaria.game.MainMenuTest.status;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.solvira.remoteapi.PmqRemoteApiHelper;

import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RemoteApiTest extends AppTestBase {

    /** The server's answer to update and promo checks, in place of the request that can't be made here; a licence is always refused. */
    @Implements(className = "com.solvira.remoteapi.PmqRemoteApiHelper$RemoteAPICallTask", isInAndroidSdk = false)
    public static class ShadowCall extends ShadowPausedAsyncTask<ContentValues, Void, Properties> {
        static final Properties answer = new Properties();

        @Implementation
        protected Properties doInBackground(ContentValues... params) {
            // Requests with reqType verify get a Result of "0", so every licence check is refused.
            if ("verify".equals(params[0].getAsString("reqType"))) {
                Properties refusal = new Properties();
                refusal.put("Result", "0");
                return refusal;
            }
            // Returns the same static object on every call, so whatever a test puts into answer
            // applies to the calls that follow.
            return answer;
        }
    }

    static PmqRemoteApiHelper helper(MainMenuActivity menu) {
        return ReflectionHelpers.getField(menu, "mPmqHelper");
    }

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String html(AlertDialog dialog) {
        // The dialog's view is a WebView, and the last data loaded into it is the HTML the dialog
        // shows.
        return shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadData().data;
    }

    @Test
    public void licenceCodeIsCheckedLocallyThenRefused() {
        MainMenuActivity menu = startMainMenu();
        helper(menu).showLicenseDialog();
        idle();
        AlertDialog d = latest();
        assertEquals(menu.getString(com.solvira.remoteapi.R.string.pmq_api_license_dialog_title), shadowOf(d).getTitle().toString());
        EditText code = d.findViewById(com.solvira.remoteapi.R.id.tf_license);
        assertNotNull(d.findViewById(com.solvira.remoteapi.R.id.tf_email));
        assertNotNull(d.findViewById(com.solvira.remoteapi.R.id.chbx_newsletter));
        Button unlock = d.getButton(AlertDialog.BUTTON_POSITIVE);

        // A code this short is rejected locally with a toast, and both the button and the field
        // stay enabled.
        code.setText("abc");
        unlock.performClick();
        idle();
        assertEquals(menu.getString(com.solvira.remoteapi.R.string.pmq_api_license_dialog_error_short_license),
                ShadowToast.getTextOfLatestToast());
        assertTrue(unlock.isEnabled() && code.isEnabled());

        // A longer code passes the local check. With no ShadowCall configured here, the result is
        // the internal error toast; the dialog stays open, row 5 stays locked and soundsEnabled
        // stays unset.
        code.setText("ABCD-1234");
        unlock.performClick();
        idle();
        assertEquals(menu.getString(com.solvira.remoteapi.R.string.pmq_api_internal_error), ShadowToast.getTextOfLatestToast());
        assertTrue(unlock.isEnabled() && code.isEnabled() && d.isShowing());
        assertEquals("status_locked", status(row(menu, 5)));
        assertFalse(menu.getPreferences(0).getBoolean("soundsEnabled", false));
    }

    @Test
    public void withoutNetworkNothingIsAsked() {
        MainMenuActivity menu = startMainMenu();
        // A null active network makes the device count as offline.
        shadowOf((ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PmqRemoteApiHelper pmq = helper(menu);
        pmq.showLicenseDialog();
        assertEquals(menu.getString(com.solvira.remoteapi.R.string.pmq_api_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(latest());
        // Both checks return false, which means no request was made.
        assertFalse(pmq.checkForUpdates());
        assertFalse(pmq.checkForPromoMessage());
    }

    @Test
    public void updateAndPromoDialogsShowTheirHtml() {
        MainMenuActivity menu = startMainMenu();
        // The positive button starts an ACTION_VIEW intent for the URL that was passed in.
        helper(menu).showUpdateDialog("<b>v2</b>", "https://shop.example/app");
        assertEquals("<b>v2</b>", html(latest()));
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example/app", view.getDataString());
        helper(menu).showPromoDialog("<i>sale</i>");
        assertEquals("<i>sale</i>", html(latest()));
    }

    @Test
    @Config(shadows = ShadowCall.class)
    public void serverAnswersOpenUpdateAndPromoOnce() {
        MainMenuActivity menu = startMainMenu();
        PmqRemoteApiHelper pmq = helper(menu);
        ShadowCall.answer.clear();
        ShadowCall.answer.putAll(Map.of("Result", "1", "Display", "<p>v2</p>"));
        // The check runs and returns true, but an answer without a url opens no dialog.
        assertTrue(pmq.checkForUpdates());
        idle();
        assertNull("no url, no update", latest());
        // Removing update_ts lets the next update check run again.
        menu.getSharedPreferences("pmq_api", 0).edit().remove("update_ts").commit(); // a week later
        ShadowCall.answer.put("url", "https://shop.example/app");
        assertTrue(pmq.checkForUpdates());
        idle();
        assertEquals("<p>v2</p>", html(latest()));
        // The successful check just before this stored a new timestamp, so this third call returns
        // false.
        assertFalse("checked this week", pmq.checkForUpdates());

        ShadowCall.answer.clear();
        // seqid identifies the promo, which is 3 here.
        ShadowCall.answer.putAll(Map.of("Result", "1", "Display", "<p>sale</p>", "seqid", "3"));
        assertTrue(pmq.checkForPromoMessage());
        idle();
        AlertDialog promo = latest();
        assertEquals("<p>sale</p>", html(promo));
        assertFalse("checked today", pmq.checkForPromoMessage());
        menu.getSharedPreferences("pmq_api", 0).edit().remove("promo_ts").commit(); // a day later
        assertTrue(pmq.checkForPromoMessage());
        idle();
        // promo_ts is removed, so the check runs again. Promo 3 has already been shown, so no new
        // dialog opens and the latest dialog is still the old one.
        assertSame("promo 3 was shown already", promo, latest());
    }
}
