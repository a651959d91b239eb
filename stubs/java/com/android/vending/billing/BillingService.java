/*
 * Stand-in for the Play Store's in-app billing service (IInAppBillingService), which
 * app.garrero.util.BillingHelper talks to. There is no store here and nobody pays: nothing is
 * owned and a purchase flow does not complete (the user cancels). Only a test's own call,
 * BillingService.recordPurchase(sku), records that a purchase of sku was paid: the store then owns
 * it, a purchase flow for it completes, and consuming it removes it again.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class BillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final Set<String> purchasedSkus = new LinkedHashSet<String>();

    private BillingService() {
    }

    /** Test hook: records a paid purchase of sku. */
    public static synchronized void recordPurchase(String sku) {
        purchasedSkus.add(sku);
    }

    /**
     * Answers from the item type alone, whereas the Play service's isBillingSupported also takes
     * an API version and a package name.
     */
    public static int isBillingSupported(String itemType) {
        if (ITEM_TYPE_INAPP.equals(itemType) || ITEM_TYPE_SUBS.equals(itemType)) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    /** The skus owned: those with a recorded purchase not yet consumed. */
    public static synchronized List<String> getPurchases() {
        return new ArrayList<String>(purchasedSkus);
    }

    /** The response of a purchase flow for sku: it completes only for a recorded purchase. */
    public static synchronized int buy(String sku) {
        return purchasedSkus.contains(sku) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_USER_CANCELED;
    }

    public static synchronized int consume(String sku) {
        return purchasedSkus.remove(sku) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
