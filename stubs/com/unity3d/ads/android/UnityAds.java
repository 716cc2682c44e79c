// Stand-in for the video ad SDK's 1.x API (not served here). It needs no network: init starts a
// fetch that completes on the main thread, and show() plays a video in the zone that was set,
// writing it to the log (tag UnityAds) and telling the listener that it showed, started,
// completed without skipping, and hid.
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UnityAds {
    private static IUnityAdsListener listener;
    private static Activity activity;
    private static boolean testMode = false;
    private static boolean fetched = false;
    private static String zone;

    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
        UnityAds.activity = activity;
        UnityAds.listener = listener;
        fetched = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                fetched = true;
                UnityAds.listener.onFetchCompleted();
            }
        });
    }

    public static void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    public static void setTestMode(boolean testMode) {
        UnityAds.testMode = testMode;
    }

    public static void changeActivity(Activity activity) {
        UnityAds.activity = activity;
    }

    public static boolean canShow() {
        return fetched;
    }

    public static void setZone(String zone) {
        UnityAds.zone = zone;
    }

    public static void show() {
        if (!fetched) return;
        Log.i("UnityAds", "playing a " + (testMode ? "test " : "") + "video in zone " + zone
                + " on " + activity.getLocalClassName());
        listener.onShow();
        listener.onVideoStarted();
        listener.onVideoCompleted(zone, false);
        listener.onHide();
    }
}
