/*
 * Tests drive StatisticApi against a local HTTP server that records each request's raw query, then
 * decode those queries into parameter maps and check what the library sent. Each test starts with
 * Statistic's static instance cleared. Most tests then wait until a device ID appears in the
 * library's shared preferences before sending events, because events sent earlier are held.
 * nextQuery pulls requests off the shared queue while idling the main looper. One test holds the
 * advertising-ID lookup with a shadow, and another reruns Statistic's static initializer under a
 * chosen manufacturer.
 */
package com.gardelin.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.gardelin.stats.google.GoogleAdId;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatisticApiTest {
    /**
     * Server threads add to this queue and the test thread polls it. It is unbounded, so the
     * handler's add never blocks or fails.
     */
    private final BlockingQueue<String> queries = new LinkedBlockingQueue<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String statsUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so runs never clash over a fixed one. A backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The raw query keeps its percent-encoding, so decoding is left to params().
            queries.add(exchange.getRequestURI().getRawQuery());
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The "/stat" path is served by the "/" context above.
        statsUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stat";
        // Statistic is a process-wide singleton; each test starts as a new process would.
        setStatic("instance", null);
    }

    @After
    public void tearDown() throws Exception {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * The field is static, so set() takes a null receiver. setAccessible reaches a private field.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = Statistic.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private SharedPreferences prefs() {
        // This is the library's preferences file: the package name with "stat" appended, in mode 0
        // (private). The tests read device_id and install_time from it.
        return context.getSharedPreferences(context.getPackageName() + "stat", 0);
    }

    private void initAndAwaitDeviceId() throws InterruptedException {
        StatisticApi.init(context, "Pub & Co", statsUrl);
        // The ID lookup runs asynchronously. This loop waits up to 200 × 25 ms = 5 s for it to be
        // stored.
        for (int i = 0; i < 200 && !prefs().contains("device_id"); i++) {
            Thread.sleep(25);
        }
        assertTrue("no device ID after init", prefs().contains("device_id"));
    }

    /** The raw query of the next request that reaches the server. */
    private String nextQuery() throws InterruptedException {
        // There are up to 200 polls of 50 ms, about 10 s in all. Between polls the looper is idled
        // so finished requests complete.
        for (int i = 0; i < 200; i++) {
            String query = queries.poll(50, TimeUnit.MILLISECONDS);
            if (query != null) {
                return query;
            }
            // Volley finishes requests on the main looper.
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("no event reached the server");
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            // A limit of 2 keeps a value that contains "=" whole. A pair with no "=" maps to an
            // empty value.
            String[] kv = pair.split("=", 2);
            // The decoder turns "+" back into a space and "%26" into "&", which is how "Pub & Co"
            // comes back intact.
            params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return params;
    }

    private Map<String, String> nextParams() throws InterruptedException {
        return params(nextQuery());
    }

    @Test
    public void initPutsDefaultParamsOnEveryEvent() throws Exception {
        // The shadow's PackageInfo is changed before init, so the library reads these values.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.firstInstallTime = 1700000000123L;
        info.setLongVersionCode(42);
        initAndAwaitDeviceId();
        StatisticApi.eventStart("home");
        Map<String, String> p = nextParams();
        assertEquals("35", p.get("sdkint"));
        assertEquals("googleplay", p.get("market"));
        assertEquals("Pub & Co", p.get("publisher"));
        assertEquals(context.getPackageName(), p.get("app"));
        assertEquals("42", p.get("versioncode"));
        // 1700000000123 ms is sent as 1700000000, whole seconds with the milliseconds dropped.
        assertEquals("1700000000", p.get("installtime"));
        assertEquals(1700000000L, prefs().getLong("install_time", 0));
        // The stub client returns one fixed ID for the whole run, so this is the same ID the
        // library received.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).getId(), p.get("deviceid"));
        assertEquals(p.get("deviceid"), prefs().getString("device_id", null));
    }

    @Test
    public void storedDeviceIdAndInstallTimeAreKept() throws Exception {
        // Stored values must win over the lookup and over the package's install time.
        prefs().edit().putString("device_id", "stored-id").putLong("install_time", 1600000000L).apply();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).firstInstallTime = 1700000000123L;
        // There is no wait here: a device ID is already stored.
        StatisticApi.init(context, "pub", statsUrl);
        StatisticApi.eventStart("home");
        Map<String, String> p = nextParams();
        assertEquals("stored-id", p.get("deviceid"));
        // The stored 1600000000 is kept over the 1700000000 the package reports.
        assertEquals("1600000000", p.get("installtime"));
    }

    @Test
    public void failedLookupGivesZeroPrefixedUuid() throws Exception {
        initAndAwaitDeviceId();
        // The failure arrives after a successful lookup and still replaces the stored ID.
        Statistic.getInstance().onFail("unavailable");
        StatisticApi.eventStart("home");
        String id = nextParams().get("deviceid");
        // The first group is eight zeros. The remaining groups are lowercase hex in the usual
        // 8-4-4-4-12 layout.
        assertTrue(id, id.matches("00000000-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(id, prefs().getString("device_id", null));
    }

    /** MARKET is decided as Statistic loads; an instrumented Statistic can run that again. */
    private static void loadStatisticOn(String manufacturer) {
        // This sets Build.MANUFACTURER, which the rerun static initializer reads.
        ShadowBuild.setManufacturer(manufacturer);
        // Robolectric gives an instrumented class this method, which reruns its static field
        // initializers.
        ReflectionHelpers.callStaticMethod(Statistic.class, "__staticInitializer__");
    }

    /**
     * The instrumentedPackages setting is what makes __staticInitializer__ exist on Statistic.
     */
    @Test
    @Config(instrumentedPackages = "com.gardelin.stats")
    public void amazonTakesSecureSettingIdOrZeroPrefixedUuid() throws Exception {
        loadStatisticOn("Amazon");
        // The setting is written before init so the Amazon path can read it.
        Settings.Secure.putString(context.getContentResolver(), "advertising_id", "amazon-ad-id");
        StatisticApi.init(context, "pub", statsUrl);
        // This is checked straight after init with no wait, so on this path the ID is stored
        // before init returns.
        assertEquals("amazon-ad-id", prefs().getString("device_id", null));
        StatisticApi.eventStart("home");
        Map<String, String> p = nextParams();
        assertEquals("amazon", p.get("market"));
        assertEquals("amazon-ad-id", p.get("deviceid"));

        // Any case of the name is Amazon's market, but only the exact name reads the setting.
        setStatic("instance", null);
        // commit() finishes the clear before the next init runs, so a new device ID must be made.
        prefs().edit().clear().commit();
        loadStatisticOn("AMAZON");
        StatisticApi.init(context, "pub", statsUrl);
        // The default "" keeps startsWith from failing on a missing value.
        assertTrue(prefs().getString("device_id", "").startsWith("00000000-"));
        StatisticApi.eventStart("home");
        assertEquals("amazon", nextParams().get("market"));
    }

    /** Holds the advertising-ID lookup until the test answers it. */
    @Implements(GoogleAdId.class)
    public static class ShadowPendingGoogleAdId {
        /**
         * The field is static so the test can reach the callback that the shadowed static method
         * captured.
         */
        static GoogleAdIdCallback pending;

        @Implementation
        protected static void getAdId(Context context, GoogleAdIdCallback callback) {
            // The callback is never answered here, so the library has no device ID until the test
            // calls onSuccess.
            pending = callback;
        }
    }

    @Test
    @Config(shadows = ShadowPendingGoogleAdId.class)
    public void eventsAreHeldUntilDeviceIdThenSentFirstWithIt() throws Exception {
        StatisticApi.init(context, "pub", statsUrl);
        StatisticApi.eventStart("early");
        StatisticApi.eventLevelEnd("held", 5, 1);
        // Silence for 300 ms shows that both early events were held.
        assertNull(queries.poll(300, TimeUnit.MILLISECONDS));

        ShadowPendingGoogleAdId.pending.onSuccess("late-id");
        StatisticApi.eventStart("after");
        Map<String, String> received = new HashMap<>();
        for (int i = 0; i < 3; i++) {
            String query = nextQuery();
            assertEquals("late-id", params(query).get("deviceid"));
            // The key is the text after the last "=", the last parameter's value: "early"
            // (source), "1" (pos) or "after".
            received.put(query.substring(query.lastIndexOf('=') + 1), query);
        }
        // Held events are sent with deviceid as their first parameter.
        assertTrue(received.get("early").startsWith("deviceid=late-id&"));
        assertTrue(received.get("1").startsWith("deviceid=late-id&"));
        assertNotNull(received.get("after"));
    }

    @Test
    public void startEventCarriesSourceOnlyWhenGiven() throws Exception {
        initAndAwaitDeviceId();
        StatisticApi.eventStart("push");
        Map<String, String> p = nextParams();
        assertEquals("start", p.get("action"));
        assertEquals("push", p.get("source"));
        // An empty source and a null source both leave the parameter out.
        StatisticApi.eventStart("");
        assertFalse(nextParams().containsKey("source"));
        StatisticApi.eventStart(null);
        assertFalse(nextParams().containsKey("source"));
    }

    @Test
    public void adEventMapsActionAndMedium() throws Exception {
        initAndAwaitDeviceId();
        // The content includes "&" to check that values are encoded and are not split into extra
        // parameters.
        StatisticApi.eventAds("AdsView", "AdMob", "Banner", "top slot&1", "level-3");
        Map<String, String> p = nextParams();
        // The action, network and medium all arrive lower-cased.
        assertEquals("adsview", p.get("action"));
        assertEquals("admob", p.get("adsnetwork"));
        assertEquals("banner", p.get("adsmedium"));
        assertEquals("top slot&1", p.get("adscontent"));
        assertEquals("level-3", p.get("adstarget"));
    }

    @Test
    public void unknownOrNullActionAndMediumGiveUndefine() throws Exception {
        initAndAwaitDeviceId();
        // "popup" and "video" are not accepted values, so each is sent as "undefine"; null gets
        // the same result.
        StatisticApi.eventAds("popup", "net", "video", "t", "c");
        Map<String, String> p = nextParams();
        assertEquals("undefine", p.get("action"));
        assertEquals("undefine", p.get("adsmedium"));
        StatisticApi.eventAds(null, "net", null, "t2", "c");
        p = nextParams();
        assertEquals("undefine", p.get("action"));
        assertEquals("undefine", p.get("adsmedium"));
    }

    @Test
    public void nativeAdEventIsCrossPromo() throws Exception {
        initAndAwaitDeviceId();
        // The int position arrives as the string "2". The network and medium are fixed by the
        // method, not passed in.
        StatisticApi.eventNativeAds("adsclick", 2, "Dino World", "Color & play", "com.example.dino");
        Map<String, String> p = nextParams();
        assertEquals("adsclick", p.get("action"));
        assertEquals("2", p.get("pos"));
        assertEquals("crosspromo", p.get("adsnetwork"));
        assertEquals("native", p.get("adsmedium"));
        assertEquals("Dino World", p.get("adsterm"));
        assertEquals("Color & play", p.get("adscontent"));
        assertEquals("com.example.dino", p.get("adstarget"));
    }

    @Test
    public void levelEndEvent() throws Exception {
        initAndAwaitDeviceId();
        StatisticApi.eventLevelEnd("set 7/b", 93, 4);
        Map<String, String> p = nextParams();
        assertEquals("levelend", p.get("action"));
        assertEquals("set 7/b", p.get("picturesetid"));
        assertEquals("93", p.get("time"));
        assertEquals("4", p.get("pos"));
    }

    @Test
    public void subscriptionShowEvent() throws Exception {
        initAndAwaitDeviceId();
        StatisticApi.eventSubscriptionShow("premium", "1 month");
        Map<String, String> p = nextParams();
        assertEquals("adsview", p.get("action"));
        assertEquals("app", p.get("adsnetwork"));
        assertEquals("subscription", p.get("adsmedium"));
        assertEquals("1 month", p.get("adsterm"));
        assertEquals("premium", p.get("adstarget"));
        // A show event does not set the subscription that later events carry.
        assertFalse(p.containsKey("subscription"));
    }

    @Test
    public void subscriptionIsCarriedByPurchaseAndLaterEvents() throws Exception {
        initAndAwaitDeviceId();
        StatisticApi.eventSubscriptionSubscribe("premium", "1 year");
        Map<String, String> p = nextParams();
        assertEquals("adsclick", p.get("action"));
        assertEquals("subscription", p.get("adsmedium"));
        assertEquals("premium", p.get("adstarget"));
        assertEquals("premium", p.get("subscription"));
        StatisticApi.eventStart("home");
        assertEquals("premium", nextParams().get("subscription"));
        // setSubscription replaces the value that the purchase stored.
        StatisticApi.setSubscription("gold");
        StatisticApi.eventStart("menu");
        assertEquals("gold", nextParams().get("subscription"));
    }

    @Test
    public void adIdLookupAnswersOnWorkerThreadAndNeedsContextAndCallback() throws Exception {
        // There is room for far more than the one answer expected. A failure of either kind still
        // lands here as "fail|status".
        BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
        GoogleAdIdCallback callback = new GoogleAdIdCallback() {
            @Override
            public void onSuccess(String adId) {
                // The thread name is recorded so the test can prove the answer came from another
                // thread.
                results.add(Thread.currentThread().getName() + "|" + adId);
            }

            @Override
            public void onFail(String status) {
                results.add("fail|" + status);
            }
        };
        GoogleAdId.getAdId(context, callback);
        String result = results.poll(5, TimeUnit.SECONDS);
        assertNotNull(result);
        // split takes a regex, so the pipe must be escaped.
        assertNotEquals(Thread.currentThread().getName(), result.split("\\|")[0]);
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).getId(), result.split("\\|")[1]);

        GoogleAdId.getAdId(null, callback);
        GoogleAdId.getAdId(context, null);
        // With a null context or a null callback, no answer arrives within 300 ms.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
    }
}
