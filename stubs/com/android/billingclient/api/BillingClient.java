/*
 * Stands in for Google Play Billing, whose Play Store service no machine here has. Answers on the
 * main looper: setup OK, then a BillingConfig whose country code is the region of the context's
 * locale. No purchases.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;

    private BillingClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        handler.post(() -> listener.onBillingConfigResponse(new BillingResult(BillingResponseCode.OK, ""),
                new BillingConfig(context.getResources().getConfiguration().getLocales().get(0).getCountry())));
    }

    /** Drops answers not yet delivered. */
    public void endConnection() {
        handler.removeCallbacksAndMessages(null);
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context);
        }
    }
}
