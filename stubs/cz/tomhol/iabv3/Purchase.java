/*
 * Stand-in for a store purchase (see IabHelper); the stand-in never completes one.
 */
package cz.tomhol.iabv3;

public class Purchase {
    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
