// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads is not served here). It needs no
// network: an ad loads at once for the ad unit id it is given, and show() writes it to the log
// (tag InterstitialAd) and reports it closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = adUnitId != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        Log.i("InterstitialAd", "showing an interstitial of ad unit " + adUnitId);
        if (adListener != null) adListener.onAdClosed();
    }
}
