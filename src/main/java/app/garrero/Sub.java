/*
 * Drives in-app purchases through BillingHelper for one item, bookSku, and for a subscription.
 * onCreate starts billing setup and wires up three buttons: buy starts a purchase of bookSku,
 * subscribe starts a subs purchase, and click toggles which buttons are enabled. After a purchase
 * whose SKU matches bookSku, queryAndConsume queries the inventory and consumes that purchase,
 * enabling click on success. Purchase results come back through onActivityResult, which must pass
 * them to the helper, and onDestroy disposes the helper.
 */
package app.garrero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import app.garrero.util.BillingHelper;
import app.garrero.util.BillingResult;
import app.garrero.util.Inventory;
import app.garrero.util.Purchase;

public class Sub extends Activity {

    BillingHelper billingHelper;

    /**
     * bookSku is the SKU both purchase callbacks compare against and the purchase that
     * queryAndConsume consumes.
     */
    String logTag = "InAppBilling", bookSku = "book";

    String billingPublicKey = "YOUR_BILLING_PUBLIC_KEY";

    Button clickButton, buyButton, subscribeButton;

    /**
     * Two asynchronous steps: the inventory query must succeed before the bookSku purchase is
     * consumed. A failed query does nothing, and a failed consume is only logged.
     */
    public void queryAndConsume() {

        billingHelper.queryInventoryAsync(new BillingHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

                if (!result.isFailure())

                    billingHelper.consumeAsync(inventory.getPurchase(bookSku), new BillingHelper.ConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, BillingResult result) {

                            if (result.isSuccess())
                                clickButton.setEnabled(true);

                            else
                                Log.e("onConsumeFinished", "exception" + result.getMessage().toString());
                        }
                    });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e("onActivityResult", "onActivityResult");

        try{
            Log.e("requestCode", ""+requestCode);
            Log.e("resultCode", ""+resultCode);
            // data may be null or have no extras. The resulting exception is caught, so only this
            // log line is lost and the result still reaches the helper.
            Log.e("data", ""+data.getExtras().toString());
        }
        catch(Exception e){
            Log.e("Exception", "" + e.toString());
        }

        // The helper reports whether the result belonged to its purchase flow. Only results it
        // does not handle are passed to the default handler.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sub);

        Log.e("Sub", "version 2");

        buyButton = (Button) findViewById(R.id.buybtn);
        clickButton = (Button) findViewById(R.id.clickbtn);
        subscribeButton = (Button) findViewById(R.id.sub);

        // Starts disabled and is enabled only after a successful consume.
        clickButton.setEnabled(false);

        // Setup runs asynchronously and its outcome is only logged, so the buttons already respond
        // before setup finishes.
        billingHelper = new BillingHelper(Sub.this, billingPublicKey);

        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {

                if (!result.isSuccess())
                    Log.e(logTag, "In app billing setup failed" + result);
                else
                    Log.e(logTag, "In app billing setup done" + result);
            }
        });

        clickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disables itself and re-enables buy, so each successful consume allows one more
                // press of buy.
                clickButton.setEnabled(false);
                buyButton.setEnabled(true);

            }
        });

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clickButton.setEnabled(false);
                buyButton.setEnabled(true);

                // Starts a subs-type purchase of features with request code 1. The callback acts
                // only when the returned SKU equals bookSku.
                billingHelper.launchPurchaseFlowOfType(Sub.this, "features", "subs", 1, new BillingHelper.PurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinished(BillingResult result, Purchase purchase) {

                        if (!result.isFailure())
                            if (purchase.getSku().equals(bookSku)) {
                                queryAndConsume();
                                buyButton.setEnabled(false);

                            }
                    }
                }, "payload");

            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 10001 is the request code that onActivityResult receives for this flow.
                billingHelper.launchPurchaseFlow(Sub.this, bookSku, 10001, new BillingHelper.PurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinished(BillingResult result, Purchase purchase) {

                        if (!result.isFailure())
                            if (purchase.getSku().equals(bookSku)) {
                                queryAndConsume();
                                buyButton.setEnabled(false);
                            }
                    }
                }, "mypurchasetoken");
            }
        });

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The null check covers the case where onCreate never created the helper. Clearing the
        // field afterwards means nothing can call into a disposed helper.
        if (billingHelper != null)
            billingHelper.dispose();

        billingHelper = null;
    }

}
