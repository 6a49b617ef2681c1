/*
 * Gives every interstitial unit a fill and requests from a non-main thread. It then checks the
 * load order and that both preview and show use the ad with the highest revenue. Every Unity event
 * sent during the show carries the same JSON that previewInterstitialAdInfo returned. Hiding the
 * ad starts another round of loads.
 */
package com.zenvano.max.mediation.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.applovin.mediation.ads.StandInFills;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: Unity requests interstitials from its own thread, then shows the best one.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialJobTest {
    @Test
    public void requestCachesByFloorAndShowsTheHighestRevenue() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInFills.REVENUES.put("inter_base", 0.002);
        StandInFills.REVENUES.put("inter_mid", 0.003);
        StandInFills.REVENUES.put("inter_high", 0.006);
        String config = "{\"interstitial\":[{\"aid\":\"inter_high\",\"ecpm\":5.0},{\"aid\":\"inter_mid\",\"ecpm\":2.5}]}";

        // Called from a plain thread, the request is posted rather than run. Joining the thread
        // and then draining the looper lets the whole loading chain finish before the assertions.
        Thread unity = new Thread(() -> KiwiMaxAdsManager.requestInterstitialAds(activity, "inter_base", config));
        unity.start();
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();

        // WIN on the base unit, TOP above its 2.0 eCPM, then a second round picked by the history.
        assertEquals(List.of("inter_base", "inter_mid", "inter_mid", "inter_high"), StandInFills.LOADS);
        assertTrue(KiwiMaxAdsManager.isInterstitialAdsReady());
        // Of the three cached revenues, inter_high's 0.006 is higher than inter_mid's 0.003 and
        // inter_base's 0.002, so the preview describes inter_high.
        JSONObject preview = new JSONObject(KiwiMaxAdsManager.previewInterstitialAdInfo());
        assertEquals("inter_high", preview.getString("adUnitId"));
        assertEquals(0.006, preview.getDouble("revenue"), 1e-9);

        // Called on the main thread, the show runs directly. The idle that follows lets the loads
        // set off by the hide run.
        KiwiMaxAdsManager.showInterstitialAds("placement", "custom");
        shadowOf(Looper.getMainLooper()).idle();

        List<String> events = new ArrayList<>();
        for (String[] message : UnityPlayer.SENT_MESSAGES) {
            events.add(message[1]);
            // Each message must match the preview JSON, so the displayed, paid and hidden events
            // all describe the same ad.
            assertEquals(preview.toString(), message[2]);
        }
        assertEquals(List.of("OnKiwiMaxInterstitialAdDisplayedEvent", "OnKiwiMaxAdRevenuePaidEvent",
                "OnKiwiMaxInterstitialAdHiddenEvent"), events);
        // After Hidden the cache is short of winners, so a new round loads.
        assertEquals(List.of("inter_high", "inter_high"), StandInFills.LOADS.subList(4, StandInFills.LOADS.size()));
    }
}
