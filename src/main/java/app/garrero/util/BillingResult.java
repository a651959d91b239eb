/*
 * Pairs an int response code with a message. Success means exactly the service's OK code; every
 * other code, including a user cancel, counts as failure.
 */
package app.garrero.util;

import com.android.vending.billing.BillingService;

/**
 * The outcome of a billing operation: the billing service's response code and a message.
 */
public class BillingResult {

    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingService.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
