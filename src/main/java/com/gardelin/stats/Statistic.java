/*
 * Collects app usage, ad and subscription events and sends each one as a fire-and-forget HTTP GET
 * to a configured stats URL through a Volley queue. A single shared instance holds default query
 * parameters. These are built once in initialize, changed by setSubscription and saveDeviceId, and
 * placed by createUrl in front of each event's own parameters. Events are queued for sending only
 * once a device id is known; until then they wait in delayRequests. The device id comes from
 * preferences, an Amazon secure setting, a background Google advertising id lookup, or a random
 * fallback.
 */
package com.gardelin.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.gardelin.stats.google.GoogleAdId;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class Statistic implements GoogleAdIdCallback {
    private static Statistic instance;
    /**
     * Fixed once per process: a manufacturer matching "amazon" in any case reports the amazon
     * market, and every other device reports googleplay.
     */
    private static String MARKET = Build.MANUFACTURER.equalsIgnoreCase("amazon") ? "amazon" : "googleplay";
    private String statsUrl;
    private RequestQueue requestQueue;
    private SharedPreferences sharedPreferences;
    /**
     * Parameters added to every URL. Values are inserted as given, so publisher is encoded before
     * it is stored, while the ids and package name are not encoded.
     */
    private HashMap<String, String> defaultParams = new HashMap<>();
    /**
     * Requests built before a device id existed. Their URLs lack deviceid, and addToQueue rewrites
     * them when it flushes them.
     */
    private ArrayList<Request> delayRequests = new ArrayList<>();
    /**
     * Gate checked by addToQueue. Only saveDeviceId sets it, or initialize when it finds a stored
     * id.
     */
    private boolean hasDeviceId = false;

    /**
     * The constant name is sent verbatim as adsmedium; undefine is what StatisticApi passes for
     * unrecognised medium strings.
     */
    enum StatisticAdTypes {
        interstitial,
        rewarded,
        banner,
        undefine
    }

    /**
     * The constant name becomes the action query value; undefine is what StatisticApi passes for
     * unrecognised action strings.
     */
    enum StatisticActions {
        start,
        adsview,
        adsclick,
        levelend,
        undefine
    }

    /**
     * Must run before any event method, because the event methods use the queue, preferences and
     * statsUrl that are set here.
     */
    static void init(Context context, String publisher, String statsUrl) {
        getInstance().initialize(context, publisher, statsUrl);
    }

    /**
     * A null or empty pos leaves out source entirely; for example, start("push") adds
     * action=start&source=push.
     */
    void start(String pos) {
        addToQueue(createRequest(createUrl("action=" + StatisticActions.start.name() + (pos == null || pos.equals("") ? "" : "&source=" + urlEncode(pos)))));
    }

    /**
     * level is sent as pos, and adsnetwork and adsmedium are fixed to crosspromo and native.
     * String.valueOf turns a null adsid into the text null before it is encoded.
     */
    void statEventNativeAds(StatisticActions action, int level, String network, String placement, String adsid) {
        addToQueue(createRequest(createUrl("action=" + action.name() + "&pos=" + level + "&adsnetwork=crosspromo&adsmedium=native&adsterm=" + urlEncode(network) + "&adscontent=" + urlEncode(placement) + "&adstarget=" + urlEncode(String.valueOf(adsid)))));
    }

    void statEventAds(StatisticActions action, String adsNetwork, StatisticAdTypes adsMedium, String adsTerm, String adsContent) {
        addToQueue(createRequest(createUrl("action=" + action.name() + "&adsnetwork=" + urlEncode(adsNetwork.toLowerCase()) + "&adsmedium=" + adsMedium.name() + "&adscontent=" + urlEncode(adsTerm) + "&adstarget=" + urlEncode(String.valueOf(adsContent)))));
    }

    /**
     * Example: statLevelEnd("tree 1", 90, 3) appends
     * action=levelend&picturesetid=tree+1&time=90&pos=3, because URLEncoder turns the space into a
     * plus.
     */
    void statLevelEnd(String picId, long timeInSec, int completeLevel) {
        addToQueue(createRequest(createUrl("action=" + StatisticActions.levelend.name() + "&picturesetid=" + urlEncode(picId) + "&time=" + timeInSec

                + "&pos=" + completeLevel)));
    }

    /**
     * An enum concatenated into a string gives its name, so the action value is adsview.
     */
    void statSubscriptionShow(String productId, String term) {
        addToQueue(createRequest(createUrl("action=" + StatisticActions.adsview + "&adsnetwork=app&adsmedium=subscription&adsterm=" + urlEncode(term) + "&adstarget=" + urlEncode(productId))));
    }

    /**
     * The subscription default is stored before createUrl runs, so this click event and every
     * later one carry subscription=productId.
     */
    synchronized void statSubscriptionSubscribe(String productId, String term) {
        String params = "action=" + StatisticActions.adsclick + "&adsnetwork=app&adsmedium=subscription&adsterm=" + urlEncode(term) + "&adstarget=" + urlEncode(productId);
        this.defaultParams.put("subscription", productId);
        addToQueue(createRequest(createUrl(params)));
    }


    static Statistic getInstance() {
        if (instance == null) {
            instance = new Statistic();
        }
        return instance;
    }

    private synchronized void initialize(Context context, String publisher, String statsUrl) {
        this.requestQueue = Volley.newRequestQueue(context);
        this.statsUrl = statsUrl;
        this.sharedPreferences = context.getSharedPreferences(context.getPackageName() + "stat", Context.MODE_PRIVATE);
        String deviceId = null;
        // contains is checked first so that a missing key leaves deviceId null instead of taking
        // the empty default, and a null deviceId is what triggers the lookup below.
        if (this.sharedPreferences.contains("device_id")) {
            deviceId = this.sharedPreferences.getString("device_id", "");
        }
        if (deviceId == null) {
            // The Amazon path saves an id before returning. The Google path returns at once; its
            // thread then calls saveDeviceId, which waits on this object's lock until initialize
            // has finished.
            if (MARKET.equalsIgnoreCase("amazon")) {
                getAmazonAdId(context);
            } else if (MARKET.equalsIgnoreCase("googleplay")) {
                getGoogleAdId(context);
            }
        }

        // Only a stored id reaches this branch, because the lookups update defaultParams through
        // saveDeviceId.
        if (deviceId != null) {
            this.hasDeviceId = true;
            this.defaultParams.put("deviceid", deviceId);
        }

        this.defaultParams.put("sdkint", String.valueOf(Build.VERSION.SDK_INT));
        this.defaultParams.put("market", MARKET);
        this.defaultParams.put("publisher", urlEncode(publisher));
        this.defaultParams.put("app", context.getPackageName());
        this.defaultParams.put("versioncode", String.valueOf(getVersionCode(context, context.getPackageName())));
        // A stored value wins. On the first run, the package's first install time in milliseconds
        // is converted to seconds and saved, so 1700000000123 becomes 1700000000. It is 0 when the
        // package info cannot be read.
        long installTime = this.sharedPreferences.getLong("install_time", getInstallTime(context, context.getPackageName()) / 1000);
        if (!this.sharedPreferences.contains("install_time")) {
            this.sharedPreferences.edit().putLong("install_time", installTime).apply();
        }
        this.defaultParams.put("installtime", String.valueOf(installTime));

    }


    /**
     * Affects only URLs built after this call; requests already waiting in delayRequests keep the
     * parameters they were built with.
     */
    synchronized void setSubscription(String productId) {
        this.defaultParams.put("subscription", productId);
    }

    private void getGoogleAdId(Context context) {
        GoogleAdId.getAdId(context, this);
    }

    private void getAmazonAdId(Context context) {
        String deviceId = null;
        // The secure setting is read only when the manufacturer string is exactly "Amazon";
        // otherwise, or when the setting is unset, the random fallback is used.
        if (Build.MANUFACTURER.equals("Amazon")) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
        }

        if (deviceId == null) {
            // A random UUID string is 36 characters. Dropping the first 8 and prefixing eight
            // zeros keeps the UUID layout, with an all-zero first group.
            deviceId = "00000000" + UUID.randomUUID().toString().substring(8);
        }
        saveDeviceId(deviceId);
    }

    /**
     * Updates the in-memory default and the flag before persisting. It does not flush
     * delayRequests; those are sent on the next addToQueue call.
     */
    private synchronized void saveDeviceId(String deviceId) {
        this.defaultParams.put("deviceid", deviceId);
        this.hasDeviceId = true;
        this.sharedPreferences.edit().putString("device_id", deviceId).apply();
    }

    private synchronized void addToQueue(Request request) {
        if (!this.hasDeviceId) {
            this.delayRequests.add(request);
            return;
        }
        // Each delayed URL begins with statsUrl followed by ?, so the replace puts deviceid first:
        // ...?sdkint=33&... becomes ...?deviceid=ID&sdkint=33&... Older events are queued before
        // the current one.
        for (Request r : this.delayRequests) {
            String url = r.getUrl();
            this.requestQueue.add(createRequest(url.replace("?", "?deviceid=" + this.defaultParams.get("deviceid") + "&")));
        }
        this.delayRequests.clear();
        this.requestQueue.add(request);
    }

    private String createUrl(String callParams) {
        return this.statsUrl + getDefaultParams() + "&" + callParams;
    }

    /**
     * HashMap iteration order is unspecified, so the parameter order may vary between URLs. An
     * empty map yields only ?.
     */
    private synchronized String getDefaultParams() {
        StringBuilder params = new StringBuilder("?");
        int size = 0;
        for (String key : this.defaultParams.keySet()) {
            if (size != 0) {
                params.append("&");
            }
            params.append(key);
            params.append("=");
            params.append(this.defaultParams.get(key));
            size++;
        }
        return params.toString();
    }

    /**
     * Both the response and any error are ignored. The policy starts with a 5000 ms timeout and
     * allows 3 retries, each growing the timeout by twice its value: 5, 15, 45 and then 135
     * seconds over up to four attempts.
     */
    private Request createRequest(String url) {
        return new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }).setRetryPolicy(new DefaultRetryPolicy(5000, 3, 2.0f));
    }

    /**
     * Every Java platform supports UTF-8, so the branch that returns the raw value is not reached
     * in practice.
     */
    private String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    public void onSuccess(String adId) {
        // Can run on the lookup thread while event methods run elsewhere; every method that touches
        // the shared collections or hasDeviceId is synchronized.
        saveDeviceId(adId);
    }

    /**
     * Saves a random zero-prefixed id in the same format as the Amazon fallback, so waiting events
     * can still be sent when no advertising id is available.
     */
    @Override
    public void onFail(String status) {
        saveDeviceId("00000000" + UUID.randomUUID().toString().substring(8));
    }

    /**
     * Returns 0 when the package lookup fails, and initialize then stores 0 as the install time.
     */
    private static long getInstallTime(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info != null ? info.firstInstallTime : 0;
    }

    private static long getVersionCode(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info == null) {
            return 0;
        }
        // getLongVersionCode exists from API 28; older releases read the int versionCode field
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        } else {
            return info.versionCode;
        }
    }
}
