package com.fenlenia.drinkphone;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

/**
 * Rewarded video wrapper. Closing a video that wasn't skipped reports an unlock to the callback.
 */
public class UnityAd implements IUnityAdsListener {
    private static String LOG_TAG;
    private Context context;

    private boolean skipVideo = true;
    private UnityAdCallback callback = null;

    public interface UnityAdCallback {
        void onOpenLock();
    }

    //method for receive Callback in Activity
    public void setCallback(UnityAdCallback callback) {
        this.callback = callback;
    }

    /**
     * ctx must be an Activity, or the cast throws.
     */
    public UnityAd(Context ctx) {
        LOG_TAG = this.getClass().getSimpleName();
        this.context = ctx;

        UnityAds.init((Activity) this.context,
                ctx.getResources().getString(R.string.unity_id),
                this);

        UnityAds.setListener(this);
    }

    public void setDebug(boolean debug) {
        UnityAds.setTestMode(debug);
    }

    public void onResume() {
        // Rebinds the SDK to the activity and listener on resume.
        UnityAds.changeActivity((Activity) this.context);
        UnityAds.setListener(this);
    }

    public void show() {
        // When no video is ready, a toast shows instead.
        if (UnityAds.canShow()) {
            UnityAds.setZone ("rewardedVideo");
            UnityAds.show();
        } else {
            Toast toast_text = Toast.makeText(this.context, this.context.getString(R.string.notdownload), Toast.LENGTH_SHORT);
            toast_text.show();
        }
    }

    @Override
    public void onHide() {
        // skipVideo starts true and is set back on each close, so closing without a completion
        // event unlocks nothing. The callback must be set before any ad closes.
        if (!skipVideo) callback.onOpenLock();
        skipVideo = true;
    }

    @Override
    public void onShow() {}

    @Override
    public void onVideoStarted() {}

    @Override
    public void onVideoCompleted(String rewardItemKey, boolean skipped) {
        // Keeps this video's completion result for onHide.
        if (skipped) skipVideo = true;
        else skipVideo = false;
    }

    @Override
    public void onFetchCompleted() {}

    @Override
    public void onFetchFailed() {}
}
