/*
 * Keeps an interstitial ad ready: the first load request goes out at construction, each close
 * starts the next load, and showAD shows one only once a load has finished.
 */
package com.fenlenia.drinkphone;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Interstitial ad wrapper. The next ad is asked for as soon as one is closed.
 */
public class GAdv {
    private InterstitialAd interstitialAd;

    public GAdv(Context context) {
        interstitialAd = new InterstitialAd(context);
        // The unit id and the close listener are both set before the first load request at the end
        // of the constructor, so that load and every reload use this id.
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void showAD() {
        // A call made before any ad has loaded does nothing and is not remembered for later.
        if (interstitialAd.isLoaded()) interstitialAd.show();
    }
}
