/*
 * Only inter_base fills, and the single configured TOP unit never does. Checks the load chain this
 * produces, the revenue history, a show that fails after the activity is finished, and the expiry
 * check. A new inter_base ad at 0.002 is loaded after the failed show. It is still cached at 34
 * minutes and is replaced by a 0.001 ad by 35 minutes.
 */
package com.zenvano.max.mediation.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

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
 * Job 2: a failed TOP makes the base ad the winner, revenues are stored, a display failure reaches
 * Unity and loading goes on, and ads older than 30 minutes go at the 5-minute check.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialUpkeepTest {
    @Test
    public void failedTopDisplayFailureAndExpiry() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInFills.REVENUES.put("inter_base", 0.002);
        String config = "{\"interstitial\":[{\"aid\":\"inter_top\",\"ecpm\":3.0}]}";

        KiwiMaxAdsManager.requestInterstitialAds(activity, "inter_base", config);
        // Bounded: without a winner for each failed TOP, loading would never stop.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs queued tasks one at a time. It stops once the queue is empty or after 50 tasks,
        // whichever comes first.
        for (int i = 0; i < 50 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        // The queue empties after eight loads, well inside the bound, so the chain stops by
        // itself.
        assertEquals(List.of("inter_base", "inter_top", "inter_top", "inter_base", "inter_top",
                "inter_top", "inter_base", "inter_top"), StandInFills.LOADS);

        // Slots 0 to 2 all hold 0.002, the only revenue any unit can fill with here.
        SharedPreferences preferences = activity.getSharedPreferences("max_ad_info", Context.MODE_PRIVATE);
        for (int i = 0; i < 3; i++) {
            assertEquals(0.002f, preferences.getFloat("history_max_interstitial_revenue_" + i, 0f), 0f);
        }

        // With the activity finished, the show fails, so the first message Unity gets is
        // DisplayFailed, naming the inter_base ad.
        activity.finish();
        KiwiMaxAdsManager.showInterstitialAds("placement", null);
        looper.idle();
        String[] sent = UnityPlayer.SENT_MESSAGES.get(0);
        assertEquals("OnKiwiMaxInterstitialAdDisplayFailedEvent", sent[1]);
        assertEquals("inter_base", new JSONObject(sent[2]).getString("adUnitId"));
        // After the failure, loading goes on: three more loads follow the first eight.
        assertEquals(List.of("inter_top", "inter_base", "inter_top"), StandInFills.LOADS.subList(8, 11));

        // From here on, new inter_base loads report 0.001. The preview's revenue then shows
        // whether the cached ad has been replaced.
        StandInFills.REVENUES.put("inter_base", 0.001);
        // At 34 minutes the preview still reports 0.002, so the ad loaded after the failure was
        // not dropped by the 30-minute check.
        looper.idleFor(Duration.ofMinutes(34));
        assertEquals(0.002, new JSONObject(KiwiMaxAdsManager.previewInterstitialAdInfo()).getDouble("revenue"), 1e-9);
        // By 35 minutes the ad has been dropped and reloaded, and the preview now reports 0.001.
        looper.idleFor(Duration.ofMinutes(1));
        assertEquals(0.001, new JSONObject(KiwiMaxAdsManager.previewInterstitialAdInfo()).getDouble("revenue"), 1e-9);
    }
}
