/* Stands in for Google Play Billing, whose Play Store service no machine here has. */
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult result, BillingConfig config);
}
