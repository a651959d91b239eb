/*
 * Each public method calls BillingService synchronously and reports to the listener it was given.
 * The purchase flow stores its request code and listener, then packs the service's answer into an
 * Intent shaped like a purchase screen's result. It hands that Intent to handleActivityResult,
 * which matches the request code, clears the stored listener and reports either a Purchase or a
 * failure. Real onActivityResult calls may also be forwarded to handleActivityResult, which
 * returns false for any result that is not the pending purchase. dispose drops the pending
 * listener so that any later result is ignored.
 */
package app.garrero.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.BillingService;

/**
 * In-app billing for the Sub screen, on top of the store's billing service (BillingService).
 * The service answers at once, so every listener is called before the call that takes it returns.
 * A purchase flow's answer goes through handleActivityResult, as the store's purchase screen's
 * result would.
 */
public class BillingHelper {

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * Extra keys of the result Intent, written in launchPurchaseFlowOfType and read in
     * handleActivityResult.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_PRODUCT_ID = "productId";

    /**
     * The pending purchase. It is stored only after billing support is confirmed, and
     * purchaseListener is cleared once its result is reported, so each flow reports at most once.
     */
    int purchaseRequestCode;
    PurchaseFinishedListener purchaseListener;

    /**
     * The key is the one the store signs purchases with; the billing service here signs nothing,
     * so neither it nor the context is needed.
     */
    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(SetupFinishedListener listener) {
        int response = BillingService.isBillingSupported(BillingService.ITEM_TYPE_INAPP);
        // The message depends only on whether the response equals the OK code. The raw code is
        // kept either way, so callers can tell unsupported billing from other failures.
        listener.onSetupFinished(new BillingResult(response, response == BillingService.BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing is not available."));
    }

    /**
     * Always reports success. Each sku from getPurchases becomes a Purchase, and a repeated sku
     * keeps one entry because Inventory is keyed by sku.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (String sku : BillingService.getPurchases()) {
            inventory.addPurchase(new Purchase(sku));
        }
        listener.onQueryInventoryFinished(new BillingResult(BillingService.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    /** Consumes the purchase; a null purchase (nothing owned) is reported as a failure. */
    public void consumeAsync(Purchase purchase, ConsumeFinishedListener listener) {
        if (purchase == null) {
            listener.onConsumeFinished(null, new BillingResult(BillingService.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "No purchase to consume."));
            return;
        }
        int response = BillingService.consume(purchase.getSku());
        // For example, consuming a Purchase of sku "gold" reports "Successful consume of sku gold"
        // when the service answers OK, and otherwise "Error consuming sku gold" with the service's
        // code.
        listener.onConsumeFinished(purchase, new BillingResult(response, response == BillingService.BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku()));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String payload) {
        launchPurchaseFlowOfType(activity, sku, BillingService.ITEM_TYPE_INAPP, requestCode, listener, payload);
    }

    public void launchPurchaseFlowOfType(Activity activity, String sku, String itemType, int requestCode, PurchaseFinishedListener listener, String payload) {
        int supported = BillingService.isBillingSupported(itemType);
        // When the item type is unsupported, the listener gets the service's code and a null
        // purchase, and no pending state is stored.
        if (supported != BillingService.BILLING_RESPONSE_RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(supported, "Billing of " + itemType + " is not available."), null);
            return;
        }
        purchaseRequestCode = requestCode;
        purchaseListener = listener;

        int response = BillingService.buy(sku);
        // On failure no product id is added, so handleActivityResult finds a null sku and reports
        // a failure with the service's code.
        Intent data = new Intent().putExtra(RESPONSE_CODE, response);
        if (response == BillingService.BILLING_RESPONSE_RESULT_OK) {
            data.putExtra(RESPONSE_PRODUCT_ID, sku);
        }
        // For example, if buy answers OK, the Intent carries the sku and RESULT_OK is passed, so
        // the listener gets "Success" and new Purchase(sku). Any other code is passed with
        // RESULT_CANCELED and that code is kept.
        handleActivityResult(requestCode, response == BillingService.BILLING_RESPONSE_RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** Returns true when the result belongs to the purchase flow in progress, and reports it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, or a flow that has already been reported or disposed, is left
        // for the caller to handle.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a listener that starts another purchase can store
        // its own pending state.
        purchaseListener = null;

        // A missing RESPONSE_CODE extra counts as OK, leaving resultCode and the sku to decide. A
        // null Intent counts as a user cancel.
        int response = data == null ? BillingService.BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra(RESPONSE_CODE, BillingService.BILLING_RESPONSE_RESULT_OK);
        String sku = data == null ? null : data.getStringExtra(RESPONSE_PRODUCT_ID);
        if (resultCode == Activity.RESULT_OK && response == BillingService.BILLING_RESPONSE_RESULT_OK && sku != null) {
            listener.onPurchaseFinished(new BillingResult(response, "Success"), new Purchase(sku));
        } else {
            // Reports a canceled result that carries the OK code as a user cancel, so a failure
            // never reaches the listener with the OK code.
            if (response == BillingService.BILLING_RESPONSE_RESULT_OK) {
                response = BillingService.BILLING_RESPONSE_RESULT_USER_CANCELED;
            }
            Log.e("BillingHelper", "purchase not completed, response " + response);
            listener.onPurchaseFinished(new BillingResult(response, "Purchase not completed."), null);
        }
        return true;
    }

    public void dispose() {
        purchaseListener = null;
    }
}
