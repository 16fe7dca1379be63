/*
 * Looks up the Google advertising id on a new thread, because
 * AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread. The result
 * is reported to the callback from that same thread. A null context or callback returns without
 * calling back at all. Only IOException and the two Play services exceptions lead to onFail.
 */
package com.gardelin.stats.google;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.gardelin.stats.GoogleAdIdCallback;

import java.io.IOException;

@SuppressWarnings("ALL")
public class GoogleAdId {

    public static void getAdId(final Context context, final GoogleAdIdCallback callback) {
        if (context == null || callback == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    callback.onSuccess(info.getId());
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    callback.onFail(e.getMessage());
                }
            }
        }).start();
    }
}
