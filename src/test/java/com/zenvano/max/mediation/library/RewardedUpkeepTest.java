/*
 * Seeds a stored rewarded revenue of 0.004 and fills the default, mid and high units. Checks the
 * chain that follows, the history it writes, a show that fails, and the expiry check. The request
 * is made on the main thread, so rew_default and rew_mid load during the call, and rew_high loads
 * once the looper drains. Both the failed show and the expiry end with a new rew_high ad in the
 * pool.
 */
package com.zenvano.max.mediation.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.ads.StandInFills;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 4: the stored revenues pick an extra unit on a later request and are rewritten, a display
 * failure reaches Unity and reloads a new instance, and ads older than 30 minutes are reloaded at
 * the 5-minute check.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedUpkeepTest {
    @Test
    public void historyDisplayFailureAndExpiry() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences preferences = activity.getSharedPreferences("max_ad_info", Context.MODE_PRIVATE);
        preferences.edit().putFloat("history_max_rewarded_revenue_0", 0.004f).commit();
        StandInFills.REVENUES.put("rew_default", 0.002);
        StandInFills.REVENUES.put("rew_mid", 0.0035);
        StandInFills.REVENUES.put("rew_high", 0.007);
        String config = "{\"rewarded\":[{\"aid\":\"rew_high\",\"ecpm\":6.0},{\"aid\":\"rew_mid\",\"ecpm\":3.0},{\"aid\":\"rew_low\",\"ecpm\":1.0}]}";
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        KiwiMaxAdsManager.requestRewardedAds(activity, "rew_default", config);
        // Made on the main thread, the request runs directly, so these two loads happen before any
        // idle.
        assertEquals(List.of("rew_default", "rew_mid"), StandInFills.LOADS);
        looper.idle();
        // rew_high is loaded only after the looper runs, with the stored 0.004 written at index 0
        // beforehand.
        assertEquals(List.of("rew_default", "rew_mid", "rew_high"), StandInFills.LOADS);
        // The history is rewritten with the three pool revenues, lowest first: 0.002, 0.0035,
        // 0.007.
        float[] stored = {0.002f, 0.0035f, 0.007f};
        for (int i = 0; i < 3; i++) {
            assertEquals(stored[i], preferences.getFloat("history_max_rewarded_revenue_" + i, 0f), 0f);
        }

        // The instance is kept before the show so it can be compared with the one that getInstance
        // returns after the failure.
        MaxRewardedAd shownInstance = MaxRewardedAd.getInstance("rew_high", activity);
        activity.finish();
        KiwiMaxAdsManager.showRewardedAds("placement", null);
        looper.idle();
        String[] sent = UnityPlayer.SENT_MESSAGES.get(0);
        assertEquals("OnKiwiMaxRewardedAdDisplayFailedEvent", sent[1]);
        assertEquals("rew_high", new JSONObject(sent[2]).getString("adUnitId"));
        // The failure replaces the rew_high instance, so getInstance now returns a different
        // object.
        assertNotSame(shownInstance, MaxRewardedAd.getInstance("rew_high", activity));
        // The replacement rew_high ad fills at 0.007 again and is still the highest in the pool,
        // so it stays the preview.
        assertEquals("rew_high", new JSONObject(KiwiMaxAdsManager.previewRewardedAdInfo()).getString("adUnitId"));

        StandInFills.REVENUES.put("rew_high", 0.005);
        // The replacement was loaded right after the failure. At 34 minutes the preview still
        // reports 0.007, so the 30-minute check kept it.
        looper.idleFor(Duration.ofMinutes(34));
        assertEquals(0.007, new JSONObject(KiwiMaxAdsManager.previewRewardedAdInfo()).getDouble("revenue"), 1e-9);
        // By 35 minutes it has been reloaded, and the preview reports the new 0.005 revenue.
        looper.idleFor(Duration.ofMinutes(1));
        assertEquals(0.005, new JSONObject(KiwiMaxAdsManager.previewRewardedAdInfo()).getDouble("revenue"), 1e-9);
    }
}
