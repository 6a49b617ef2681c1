/*
 * Drives the library end to end under Robolectric and prints what comes back, with no assertions.
 * Interstitial and rewarded requests and shows are made from a separate thread, with the main
 * looper drained after each. Then the privacy dialog is shown and accepted. Last, the banner
 * adapter is initialized, requested twice and destroyed. Fills come from the revenue entries set
 * at the start; units without an entry do not fill.
 */
package com.zenvano.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapters.FunclickAdsCustomNetworkAdapter;
import com.applovin.mediation.ads.StandInFills;
import com.applovin.sdk.AppLovinSdk;
import com.unity3d.player.UnityPlayer;
import com.zenvano.max.mediation.library.KiwiMaxAdsManager;
import com.zenvano.utils.KiwiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does Unity's part (and MAX's part for the banner adapter) against the library, and prints what
 * comes back. Run: mvn -q test -Dtest=KiwiPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class KiwiPluginExample {
    /**
     * Each call starts on a new thread and is joined, so KiwiMaxAdsManager sees a non-main looper
     * and posts its work. Draining the main looper afterwards runs that posted work before this
     * method returns.
     */
    private static void runUnityThread(Runnable call) throws InterruptedException {
        Thread unity = new Thread(call);
        unity.start();
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // Unity's part: its activity, then calls from its own thread.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Lets the calls below pass UnityPlayer.currentActivity, the way Unity code reaches its
        // activity.
        UnityPlayer.currentActivity = activity;
        StandInFills.REVENUES.put("inter_base", 0.002);
        StandInFills.REVENUES.put("inter_mid", 0.003);
        StandInFills.REVENUES.put("rew_default", 0.002);
        StandInFills.REVENUES.put("rew_mid", 0.004);
        // inter_high and rew_high have no fill.
        String interstitialConfig = "{\"interstitial\":[{\"aid\":\"inter_high\",\"ecpm\":5.0},{\"aid\":\"inter_mid\",\"ecpm\":2.5}]}";
        String rewardedConfig = "{\"rewarded\":[{\"aid\":\"rew_high\",\"ecpm\":6.0},{\"aid\":\"rew_mid\",\"ecpm\":3.0}]}";

        System.out.println("== Interstitial and rewarded caches");
        runUnityThread(() -> {
            // Both requests are posted from the separate thread. They run when runUnityThread
            // drains the looper, in the order posted.
            KiwiMaxAdsManager.requestInterstitialAds(UnityPlayer.currentActivity, "inter_base", interstitialConfig);
            KiwiMaxAdsManager.requestRewardedAds(UnityPlayer.currentActivity, "rew_default", rewardedConfig);
        });
        // LOADS records every unit load in order, so it shows which units each manager tried.
        System.out.println("loads: " + StandInFills.LOADS);
        System.out.println("interstitial ready: " + KiwiMaxAdsManager.isInterstitialAdsReady()
                + ", preview: " + KiwiMaxAdsManager.previewInterstitialAdInfo());
        System.out.println("rewarded ready: " + KiwiMaxAdsManager.isRewardedAdsReady()
                + ", preview: " + KiwiMaxAdsManager.previewRewardedAdInfo());
        // Each show runs from its own thread. Any loads it sets off appear in the second LOADS
        // print.
        runUnityThread(() -> KiwiMaxAdsManager.showInterstitialAds("level_end", null));
        runUnityThread(() -> KiwiMaxAdsManager.showRewardedAds("extra_life", null));
        System.out.println("loads after the shows: " + StandInFills.LOADS);

        System.out.println("== Privacy dialog");
        // Both callback overloads print what they receive, so the output shows which one the
        // dialog calls and with what message.
        KiwiUtils.showPrivacyDialog("Kiwi Game", "https://example.com/terms", "https://example.com/privacy",
                new KiwiUtils.DialogCallback() {
                    @Override
                    public void onEvent(String msg) {
                        System.out.println("dialog callback: " + msg);
                    }

                    @Override
                    public void onEvent(String msg, String referralCode) {
                        System.out.println("dialog callback: " + msg + " " + referralCode);
                    }
                });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The shadow reports whether the dialog can be cancelled, which AlertDialog has no public
        // getter for.
        System.out.println("privacy dialog showing: " + dialog.isShowing() + ", cancelable: " + shadowOf(dialog).isCancelable());
        // Clicks the positive button, then drains the looper so anything the click posts runs
        // before the banner part starts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // MAX's part for the banner adapter.
        System.out.println("== Banner custom network");
        StandInFills.REVENUES.put("12345", 0.002);
        MaxAdViewAdapterListener printer = new MaxAdViewAdapterListener() {
            @Override
            public void onAdViewAdLoaded(View adView) {
                // Prints the layout height that the adapter set on the view it returned.
                System.out.println("banner request got a view of height " + adView.getLayoutParams().height);
            }

            @Override
            public void onAdViewAdLoadFailed(MaxAdapterError error) {
                System.out.println("banner request failed");
            }
        };
        Bundle serverParameters = new Bundle();
        // With this app_id, the unit the adapter loads is 12345, which matches the revenue entry
        // set above.
        serverParameters.putString("app_id", "fca_12345_x");
        FunclickAdsCustomNetworkAdapter adapter = new FunclickAdsCustomNetworkAdapter(new AppLovinSdk());
        adapter.initialize(() -> serverParameters, activity, (status, message) -> System.out.println("initialize: " + status));
        // The first request has no cached view, so the printer reports a failure. Draining the
        // looper then lets the load of 12345 finish.
        adapter.loadAdViewAd(() -> "pid_1.5", MaxAdFormat.BANNER, activity, printer);
        shadowOf(Looper.getMainLooper()).idle();
        // The second request is answered with the cached view, and the destroy loads 12345 once
        // more.
        adapter.loadAdViewAd(() -> "pid_1.5", MaxAdFormat.BANNER, activity, printer);
        adapter.onDestroy();
        // Only loads of 12345 are counted, since LOADS also holds the interstitial and rewarded
        // loads. Here the count is 2: one from the first request and one from the destroy.
        System.out.println("banner loads: " + StandInFills.LOADS.stream().filter("12345"::equals).count());
    }
}
