package com.gardelin.stats;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The library as an app uses it, run under Robolectric (not a test; it asserts nothing):
 * mvn -B test -Dtest=StatisticExample -Dstats.url=http://127.0.0.1:8080/stat
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticExample {
    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Run with StatsServer on its default port 8080 to see each event printed.
        StatisticApi.init(context, "Example Studio", System.getProperty("stats.url", "http://127.0.0.1:8080/stat"));
        // An app shows its first screen before its first event; by then the device ID is known.
        Thread.sleep(1000);

        StatisticApi.eventStart("launcher");
        StatisticApi.eventAds("adsview", "AdMob", "interstitial", "level end", "level-3");
        StatisticApi.eventNativeAds("adsclick", 2, "Dino Coloring", "Color the dinosaurs", "com.example.dino");
        // Set before the level end, so that event and every later one carry "basic".
        StatisticApi.setSubscription("basic");
        StatisticApi.eventLevelEnd("animals", 93, 4);
        StatisticApi.eventSubscriptionShow("premium", "1 month");
        StatisticApi.eventSubscriptionSubscribe("premium", "1 month");

        // Volley sends on its own threads and finishes each request on the main looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }
}
