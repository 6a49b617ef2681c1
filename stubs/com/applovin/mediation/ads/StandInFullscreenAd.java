// Stand-in for the AppLovin MAX SDK, which cannot be had here. Not part of the SDK: what its interstitial and rewarded ads share here.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

abstract class StandInFullscreenAd {
    private final String adUnitId;
    private final Activity activity;
    private MaxAdRevenueListener revenueListener;
    MaxAdListener listener;
    private MaxAd ad;
    private boolean ready;

    StandInFullscreenAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * The stand-in neither retries nor refreshes by itself, so the keys that the code sets change
     * nothing here.
     */
    public void setExtraParameter(String key, String value) {
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        StandInFills.load(adUnitId, loaded -> {
            ad = loaded;
            ready = true;
            listener.onAdLoaded(loaded);
        }, error -> listener.onAdLoadFailed(adUnitId, error));
    }

    /**
     * True after a successful load, until the ad is shown or destroyed.
     */
    public boolean isReady() {
        return ready;
    }

    public void showAd(String placement, String customData) {
        boolean canShow = ready && !activity.isFinishing();
        ready = false;
        MaxAd shown = ad;
        StandInFills.post(() -> {
            if (!canShow) {
                listener.onAdDisplayFailed(shown, new MaxError(-23, "Ad not ready or activity finishing"));
                return;
            }
            listener.onAdDisplayed(shown);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(shown);
            }
            onShown(shown);
            listener.onAdHidden(shown);
        });
    }

    /**
     * Called between the revenue and onAdHidden of an ad that was shown.
     */
    void onShown(MaxAd shown) {
    }

    public void destroy() {
        ready = false;
    }
}
