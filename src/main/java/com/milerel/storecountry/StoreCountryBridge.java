/*
 * Asks the Play Billing Library once for the store country and hands it to a caller-supplied
 * callback. requestStoreCountry reduces the context to its application context and posts a new
 * Request onto the main looper. Each Request owns its own BillingClient, a main-looper Handler and
 * a one-shot finished flag. The setup, disconnect and config callbacks, the timeout runnable and
 * any caught exception all lead into finish, which lets only the first arrival close the
 * connection and report, so later arrivals are dropped.
 */
package com.milerel.storecountry;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches the Google Play store country via the Play Billing Library
 * billing config.
 *
 * Flow: build a BillingClient, wait for onBillingSetupFinished, request
 * BillingConfig, read getCountryCode(), then endConnection(). A watchdog posted
 * to the main looper guarantees one callback on every path (timeout, setup
 * failure, disconnect, exception).
 */
public final class StoreCountryBridge {
    /**
     * Watchdog delay; when it fires first, the error reads "timed out after 30000 ms".
     */
    private static final long TIMEOUT_MILLIS = 30_000L;

    private StoreCountryBridge() {
    }

    /** Invoked exactly once. */
    public interface Callback {
        /** countryCode is the store country code, or "" if unknown. */
        void onResult(String countryCode);

        void onError(String message);
    }

    /**
     * A null context reports onError synchronously on the calling thread, without posting
     * anything.
     */
    public static void requestStoreCountry(Context context, Callback callback) {
        final Context usable = usableContext(context);
        if (usable == null) {
            callback.onError("no context");
            return;
        }
        // Start the request on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new Request(callback).start(usable);
            }
        });
    }

    /**
     * Prefers the application context, so the BillingClient is built from it whenever one exists;
     * falls back to the given context when getApplicationContext returns null.
     */
    private static Context usableContext(Context context) {
        if (context == null) {
            return null;
        }
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    private static final class Request
            implements BillingClientStateListener, BillingConfigResponseListener, PurchasesUpdatedListener, Runnable {
        /**
         * Set by the first finish call; compareAndSet turns later calls from the timeout, a
         * disconnect or a late config response into no-ops.
         */
        private final AtomicBoolean finished = new AtomicBoolean(false);
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Callback callback;
        /**
         * Stays null if the builder throws, which finish checks before calling endConnection.
         */
        private BillingClient client;

        Request(Callback callback) {
            this.callback = callback;
        }

        void start(Context context) {
            try {
                client = BillingClient.newBuilder(context)
                        .setListener(this)
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                        .build();
                // Armed before startConnection so a connection that never calls back still ends
                // after the timeout; if startConnection throws, finish cancels the watchdog.
                handler.postDelayed(this, TIMEOUT_MILLIS);
                client.startConnection(this);
            } catch (Throwable t) {
                finish(null, "billing client failed to start: " + t);
            }
        }

        // BillingClientStateListener

        @Override
        public void onBillingSetupFinished(BillingResult result) {
            try {
                if (!isOk(result)) {
                    finish(null, "billing setup " + describe(result));
                    return;
                }
                // The response arrives in onBillingConfigResponse on this same Request.
                client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), this);
            } catch (Throwable t) {
                finish(null, "billing config request failed: " + t);
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Reported as an error, with no attempt to reconnect.
            finish(null, "billing service disconnected");
        }

        // BillingConfigResponseListener

        @Override
        public void onBillingConfigResponse(BillingResult result, BillingConfig config) {
            try {
                if (!isOk(result)) {
                    finish(null, "billing config " + describe(result));
                    return;
                }
                if (config == null) {
                    finish(null, "billing config missing");
                    return;
                }
                // A null country code is turned into "" by finish, so onResult never receives
                // null.
                finish(config.getCountryCode(), null);
            } catch (Throwable t) {
                finish(null, "billing config response failed: " + t);
            }
        }

        // PurchasesUpdatedListener -- required by the builder, unused here.
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        }

        /**
         * Runs on the main looper when the watchdog fires.
         */
        @Override
        public void run() {
            finish(null, "timed out after " + TIMEOUT_MILLIS + " ms");
        }

        private void finish(String countryCode, String error) {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            // Cancels the pending watchdog so it cannot run after a normal finish; harmless when
            // finish was itself called by the timeout.
            handler.removeCallbacks(this);
            if (client != null) {
                try {
                    // Errors while closing are swallowed so the callback is still reached.
                    client.endConnection();
                } catch (Throwable ignored) {
                }
            }
            // Only error decides the branch: a null error with a null code still yields
            // onResult("").
            if (error == null) {
                callback.onResult(countryCode != null ? countryCode : "");
            } else {
                callback.onError(error);
            }
        }

        private static boolean isOk(BillingResult result) {
            // A null result counts as a failure.
            return result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK;
        }

        private static String describe(BillingResult result) {
            if (result == null) {
                return "no result";
            }
            // Produces text such as "response <code> (<debug message>)", appended after "billing
            // setup " or "billing config ".
            return "response " + result.getResponseCode() + " (" + result.getDebugMessage() + ")";
        }
    }
}
