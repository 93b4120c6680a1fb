/*
 * Checks how StoreCountryBridge.requestStoreCountry reports through its Callback, which appends
 * each call to calls as a string that every test compares in order. Most tests go through
 * request(), which makes the bridge build the client mock from a self-returning builder mock.
 * listener() then captures the listener the bridge gave to startConnection, so a test can drive
 * setup, disconnect and config answers by hand. idleFor advances the paused main looper's clock to
 * fire posted and delayed work.
 */
package com.milerel.storecountry;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreCountryBridgeTest {
    private static final BillingResult OK = new BillingResult(BillingClient.BillingResponseCode.OK, "");

    private final List<String> calls = new ArrayList<>();
    private final StoreCountryBridge.Callback callback = new StoreCountryBridge.Callback() {
        @Override
        public void onResult(String countryCode) {
            calls.add("onResult " + countryCode);
        }

        @Override
        public void onError(String message) {
            calls.add("onError " + message);
        }
    };
    private final BillingClient client = mock(BillingClient.class);
    /**
     * RETURNS_SELF makes each chained setter return the builder, so whatever chain the bridge
     * calls still reaches build().
     */
    private final BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);

    @Before
    public void setUp() {
        when(builder.build()).thenReturn(client);
    }

    @Test
    public void reportsTheRegionOfTheLocale() {
        RuntimeEnvironment.setQualifiers("fr-rFR");
        StoreCountryBridge.requestStoreCountry(RuntimeEnvironment.getApplication(), callback);
        // No mock here: the stub client posts its answers to the main looper, and idling for zero
        // time runs them, giving FR from the fr-rFR qualifier.
        idleFor(0);
        assertEquals(List.of("onResult FR"), calls);
    }

    @Test
    public void nullContextFailsAtOnce() {
        StoreCountryBridge.requestStoreCountry(null, callback);
        assertEquals(List.of("onError no context"), calls);
    }

    @Test
    public void setupFailuresAreReported() {
        // Each listener() call starts a new request, so each line here drives a separate request
        // that adds one entry.
        listener().onBillingSetupFinished(new BillingResult(3, "down"));
        listener().onBillingSetupFinished(null);
        listener().onBillingServiceDisconnected();
        assertEquals(List.of("onError billing setup response 3 (down)", "onError billing setup no result",
                "onError billing service disconnected"), calls);
    }

    @Test
    public void configAnswersAreReported() {
        configListener().onBillingConfigResponse(new BillingResult(6, "error"), new BillingConfig("FR"));
        configListener().onBillingConfigResponse(OK, null);
        // A null country code is expected as an empty string, since concatenating null would give
        // onResult null.
        configListener().onBillingConfigResponse(OK, new BillingConfig(null));
        assertEquals(List.of("onError billing config response 6 (error)", "onError billing config missing",
                "onResult "), calls);
    }

    @Test
    public void thrownErrorsAreReported() {
        // The config call throws only once setup reports OK, failing the first request there;
        // build() is then made to throw, so the second request fails at start.
        doThrow(new IllegalStateException("busy")).when(client).getBillingConfigAsync(any(), any());
        listener().onBillingSetupFinished(OK);
        when(builder.build()).thenThrow(new IllegalStateException("no service"));
        request();
        assertEquals(List.of("onError billing config request failed: java.lang.IllegalStateException: busy",
                "onError billing client failed to start: java.lang.IllegalStateException: no service"), calls);
    }

    @Test
    public void timesOutOnlyAfterThirtySeconds() {
        request();
        // The mocked client never answers, so only the timer can end the request; the boundary is
        // checked one millisecond short of 30000 and then at it.
        idleFor(29_999);
        assertEquals(List.of(), calls);
        idleFor(1);
        assertEquals(List.of("onError timed out after 30000 ms"), calls);
    }

    @Test
    public void onlyTheFirstArrivalIsReportedAndClosesTheConnection() {
        // endConnection throwing must neither escape nor add a callback; the later config answer
        // and timeout must be dropped, and the connection ended exactly once.
        doThrow(new IllegalStateException("closed")).when(client).endConnection();
        BillingClientStateListener listener = listener();
        listener.onBillingServiceDisconnected();
        ((BillingConfigResponseListener) listener).onBillingConfigResponse(OK, new BillingConfig("FR"));
        idleFor(30_000);
        assertEquals(List.of("onError billing service disconnected"), calls);
        verify(client).endConnection();
    }

    /** Starts a request as the game does, on a mocked BillingClient. */
    private void request() {
        // The static mock is scoped to this block; outside it BillingClient.newBuilder is the stub
        // again.
        try (MockedStatic<BillingClient> billingClient = mockStatic(BillingClient.class)) {
            billingClient.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
            StoreCountryBridge.requestStoreCountry(RuntimeEnvironment.getApplication(), callback);
            idleFor(0);
        }
    }

    /** The listener handed to the last startConnection. */
    private BillingClientStateListener listener() {
        request();
        ArgumentCaptor<BillingClientStateListener> captor = ArgumentCaptor.forClass(BillingClientStateListener.class);
        // atLeastOnce with getValue, which returns the last capture, lets a test call this several
        // times on one client mock and get the newest listener.
        verify(client, atLeastOnce()).startConnection(captor.capture());
        return captor.getValue();
    }

    private BillingConfigResponseListener configListener() {
        return (BillingConfigResponseListener) listener();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
