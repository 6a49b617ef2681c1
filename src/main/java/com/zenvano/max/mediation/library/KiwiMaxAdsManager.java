package com.zenvano.max.mediation.library;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entry that Unity calls: public static methods that forward to the interstitial and rewarded
 * managers, and the bridge that sends ad events back to Unity. Unity calls from its own thread, so
 * requests and shows run on the main thread, where the managers' handlers and the SDK's callbacks
 * live.
 */
public class KiwiMaxAdsManager {
    /**
     * The Unity game object that receives the ad events.
     */
    private static final String UNITY_GAME_OBJECT = "KiwiMaxAdsManager";

    public static void requestInterstitialAds(Activity activity, String baseAdUnitId, String adsInfo) {
        runOnMainThread(() -> MaxInterstitialAdsManager.getInstance().requestInterstitialAds(activity, baseAdUnitId, adsInfo));
    }

    public static boolean isInterstitialAdsReady() {
        return MaxInterstitialAdsManager.getInstance().isInterstitialAdsReady();
    }

    public static String previewInterstitialAdInfo() {
        return MaxInterstitialAdsManager.getInstance().previewAdInfo();
    }

    public static void showInterstitialAds(String placement, String customData) {
        runOnMainThread(() -> MaxInterstitialAdsManager.getInstance().showInterstitialAds(placement, customData));
    }

    public static void requestRewardedAds(Activity activity, String defaultAdUnitId, String dynamicAdUnit) {
        runOnMainThread(() -> MaxRewardedAdsManager.getInstance().requestRewardedAds(activity, defaultAdUnitId, dynamicAdUnit));
    }

    public static boolean isRewardedAdsReady() {
        return MaxRewardedAdsManager.getInstance().isRewardedAdsReady();
    }

    public static String previewRewardedAdInfo() {
        return MaxRewardedAdsManager.getInstance().previewAdInfo();
    }

    public static void showRewardedAds(String placement, String customData) {
        runOnMainThread(() -> MaxRewardedAdsManager.getInstance().showRewardedAds(placement, customData));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void forwardUnityEvent(String eventName, String json) {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, eventName, json);
    }

    public static String maxAdToJson(MaxAd maxAd) {
        JSONObject json = new JSONObject();
        try {
            json.put("adUnitId", maxAd.getAdUnitId());
            json.put("networkName", maxAd.getNetworkName());
            json.put("revenue", maxAd.getRevenue());
        } catch (JSONException e) {
            log("KiwiMaxAdsManager", "maxAdToJson " + e.getMessage());
        }
        return json.toString();
    }

    /**
     * Runs at once on the main thread, else posts to it, as Activity.runOnUiThread does.
     */
    private static void runOnMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }
}
