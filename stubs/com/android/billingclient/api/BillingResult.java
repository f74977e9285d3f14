/* Stand-in for the Google Play Billing Library (see BillingClient): the result of a store call. */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return "in-process store, response " + responseCode;
    }
}
