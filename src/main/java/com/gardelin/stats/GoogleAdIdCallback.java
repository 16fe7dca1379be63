/*
 * Callback contract for reporting the result or failure of an advertising id lookup.
 */
package com.gardelin.stats;

@SuppressWarnings("WeakerAccess")
public interface GoogleAdIdCallback {
    void onSuccess(String adId);

    void onFail(String status);
}
