/* Stands in for Google Play Billing, whose Play Store service no machine here has. */
package com.android.billingclient.api;

public final class BillingConfig {
    private final String countryCode;

    public BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
