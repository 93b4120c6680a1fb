/*
 * Runs one request against the stub billing client with the locale from the locale system
 * property, default fr-rFR, and prints whichever callback arrives.
 */
package com.milerel.storecountry;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the game's part under Robolectric: mvn test -Dtest=StoreCountryExample -Dlocale=fr-rFR
 */
@RunWith(RobolectricTestRunner.class)
public class StoreCountryExample {
    private boolean answered;

    @Test
    public void run() {
        RuntimeEnvironment.setQualifiers(System.getProperty("locale", "fr-rFR"));
        StoreCountryBridge.requestStoreCountry(RuntimeEnvironment.getApplication(), new StoreCountryBridge.Callback() {
            @Override
            public void onResult(String countryCode) {
                System.out.println("onResult " + countryCode);
                answered = true;
            }

            @Override
            public void onError(String message) {
                System.out.println("onError " + message);
                answered = true;
            }
        });
        // The stub answers only when the main looper runs, so the clock is advanced one second at
        // a time until either callback sets answered.
        while (!answered) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
