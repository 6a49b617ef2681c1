/*
 * Stores an interstitial revenue history and leaves every unit without fill. Virtual looper time
 * then checks when a failed round runs again. Each round here is two loads: inter_high, which the
 * stored 0.006 selects, then inter_base.
 */
package com.zenvano.max.mediation.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.applovin.mediation.ads.StandInFills;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2: the stored revenue picks the WIN unit; a failed WIN falls back to the base unit, and a
 * failed BASE retries after 2 s, then 4 s.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialFailuresTest {
    @Test
    public void storedRevenuePicksTheWinUnitAndFailuresFallBackThenRetry() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit() writes the history at once, so the request made next already reads 0.006 at
        // index 0.
        activity.getSharedPreferences("max_ad_info", Context.MODE_PRIVATE).edit()
                .putFloat("history_max_interstitial_revenue_0", 0.006f).commit();
        String config = "{\"interstitial\":[{\"aid\":\"inter_high\",\"ecpm\":5.0},{\"aid\":\"inter_mid\",\"ecpm\":2.5}]}";

        KiwiMaxAdsManager.requestInterstitialAds(activity, "inter_base", config);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> round = List.of("inter_high", "inter_base");
        assertEquals(round, StandInFills.LOADS);

        // 1999 ms is one short of the 2 s delay, so only the first round has loaded. The next
        // millisecond crosses the delay, and the whole round runs again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(2, StandInFills.LOADS.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(round, StandInFills.LOADS.subList(2, 4));

        // The second retry waits 4 s, counted from the first retry. At 3999 ms there are still 4
        // loads, and 1 ms more starts the third round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        assertEquals(4, StandInFills.LOADS.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(round, StandInFills.LOADS.subList(4, 6));
    }
}
