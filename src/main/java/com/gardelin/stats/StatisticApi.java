/*
 * Public static facade over the shared Statistic instance. init configures the instance, and each
 * event method forwards to the matching package-private Statistic method. Action and medium names
 * from callers are mapped to enum constants after lowercasing. Any unrecognised or null name
 * becomes undefine instead of throwing.
 */
package com.gardelin.stats;

import android.content.Context;

@SuppressWarnings("WeakerAccess")
public class StatisticApi  {

    public static void init(Context context, String publisher, String statsUrl) {
        Statistic.init(context, publisher, statsUrl);
    }

    /**
     * Takes effect only for events built after this call.
     */
    public static void setSubscription(String productId) {
        Statistic.getInstance().setSubscription(productId);
    }

    public static void eventStart(String source) {
        Statistic.getInstance().start(source);
    }

    public static void eventNativeAds(String action, int pos, String title, String description, String product) {
        Statistic.getInstance().statEventNativeAds(getAction(action), pos, title, description, product);
    }

    public static void eventAds(String action, String network, String medium, String term, String content) {
        Statistic.getInstance().statEventAds(getAction(action), network, getAdType(medium), term, content);
    }

    public static void eventLevelEnd(String picId, long timeInSec, int completeLevel) {
        Statistic.getInstance().statLevelEnd(picId, timeInSec, completeLevel);
    }

    public static void eventSubscriptionShow(String productId, String term) {
        Statistic.getInstance().statSubscriptionShow(productId, term);
    }

    public static void eventSubscriptionSubscribe(String productId, String term) {
        Statistic.getInstance().statSubscriptionSubscribe(productId, term);
    }

    /**
     * Example: "Banner" maps to banner, while "video" or null maps to undefine. The missing
     * constant and the null toLowerCase both raise exceptions, which are swallowed here.
     */
    private static Statistic.StatisticAdTypes getAdType(String type) {
        Statistic.StatisticAdTypes adType = Statistic.StatisticAdTypes.undefine;
        try {
            adType = Statistic.StatisticAdTypes.valueOf(type.toLowerCase());
        } catch (Exception ignored) {
        }
        return adType;
    }

    /**
     * Same mapping for actions: "AdsClick" gives adsclick, and an unknown name gives undefine.
     */
    private static Statistic.StatisticActions getAction(String type) {
        Statistic.StatisticActions action = Statistic.StatisticActions.undefine;
        try {
            action = Statistic.StatisticActions.valueOf(type.toLowerCase());
        } catch (Exception ignored) {
        }
        return action;
    }
}
