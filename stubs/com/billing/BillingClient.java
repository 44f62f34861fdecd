package com.billing;

import android.app.Activity;

/**
 * Stand-in for the app store's billing service, which can't be had here. No purchase goes
 * through: every purchase ends unpaid. Only a test's own call to setPurchased marks it bought.
 */
public class BillingClient {
    public static final String SKU_PRO = "pro_version";
    private static boolean purchased;

    public interface PurchaseListener {
        void onPurchaseFinished(boolean paid);
    }

    public static boolean isPurchased(String sku) {
        return purchased;
    }

    public static void purchase(Activity activity, String sku, PurchaseListener listener) {
        listener.onPurchaseFinished(false);
    }

    /**
     * For tests only.
     */
    public static void setPurchased(boolean value) {
        purchased = value;
    }
}
