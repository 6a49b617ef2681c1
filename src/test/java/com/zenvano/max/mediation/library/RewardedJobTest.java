/*
 * Fills the default, mid and low rewarded units but not the high one, and requests from a non-main
 * thread. Checks that only rew_default and rew_mid load, that rew_mid is previewed and shown, and
 * that only rew_mid is loaded again after the show. Every Unity event of the show, the reward
 * included, carries the previewed ad's JSON.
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
 * Job 3: Unity requests rewarded ads from its own thread, then shows the best one.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedJobTest {
    @Test
    public void requestChainsOneUnitAboveTheDefaultAndShowsTheBest() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInFills.REVENUES.put("rew_default", 0.002);
        StandInFills.REVENUES.put("rew_mid", 0.004);
        StandInFills.REVENUES.put("rew_low", 0.001);
        String config = "{\"rewarded\":[{\"aid\":\"rew_high\",\"ecpm\":6.0},{\"aid\":\"rew_mid\",\"ecpm\":3.0},{\"aid\":\"rew_low\",\"ecpm\":1.0}]}";

        Thread unity = new Thread(() -> KiwiMaxAdsManager.requestRewardedAds(activity, "rew_default", config));
        unity.start();
        unity.join();
        // Draining the main looper after the join runs the posted request and the loads it chains.
        shadowOf(Looper.getMainLooper()).idle();

        // The default's 0.002 revenue is 2.0 per thousand. rew_mid's 3.0 eCPM is the one step
        // above it, so rew_low at 1.0 and rew_high at 6.0 are never loaded.
        assertEquals(List.of("rew_default", "rew_mid"), StandInFills.LOADS);
        assertTrue(KiwiMaxAdsManager.isRewardedAdsReady());
        JSONObject preview = new JSONObject(KiwiMaxAdsManager.previewRewardedAdInfo());
        // rew_mid's 0.004 revenue is higher than the default's 0.002, so the preview describes
        // rew_mid.
        assertEquals("rew_mid", preview.getString("adUnitId"));

        KiwiMaxAdsManager.showRewardedAds("placement", "custom");
        shadowOf(Looper.getMainLooper()).idle();

        List<String> events = new ArrayList<>();
        for (String[] message : UnityPlayer.SENT_MESSAGES) {
            events.add(message[1]);
            assertEquals(preview.toString(), message[2]);
        }
        // The reward event comes after the paid event and before the hidden event.
        assertEquals(List.of("OnKiwiMaxRewardedAdDisplayedEvent", "OnKiwiMaxAdRevenuePaidEvent",
                "OnKiwiMaxRewardedAdReceivedRewardEvent", "OnKiwiMaxRewardedAdHiddenEvent"), events);
        // After the show, only rew_mid is loaded again; rew_default is not.
        assertEquals(List.of("rew_default", "rew_mid", "rew_mid"), StandInFills.LOADS);
    }
}
