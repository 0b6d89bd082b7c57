/*
 * Stand-in for the store's inventory (see IabHelper): the products bought earlier.
 */
package cz.tomhol.iabv3;

import java.util.HashSet;
import java.util.Set;

public class Inventory {
    private final Set<String> mPurchasedSkus;

    Inventory(Set<String> purchasedSkus) {
        mPurchasedSkus = new HashSet<>(purchasedSkus);
    }

    public boolean hasPurchase(String sku) {
        return mPurchasedSkus.contains(sku);
    }
}
