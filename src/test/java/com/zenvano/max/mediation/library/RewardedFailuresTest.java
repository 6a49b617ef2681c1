package com.zenvano.max.mediation.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.applovin.mediation.ads.StandInFills;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 4: a load in flight is not started twice, a unit with no fill retries after 2 s, then 4 s,
 * and without config, or with an entry that is not an object, only the default unit loads.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedFailuresTest {
    @Test
    public void noFillRetriesWithBackoffAndNoConfigLoadsOnlyTheDefault() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        KiwiMaxAdsManager.requestRewardedAds(activity, "rew_default", "{}");
        KiwiMaxAdsManager.requestRewardedAds(activity, "rew_default", "{}");
        KiwiMaxAdsManager.requestRewardedAds(activity, "rew_default", "{\"rewarded\":[1]}");
        looper.idle();
        assertEquals(List.of("rew_default"), StandInFills.LOADS);

        looper.idleFor(Duration.ofMillis(1999));
        assertEquals(1, StandInFills.LOADS.size());
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(2, StandInFills.LOADS.size());
        looper.idleFor(Duration.ofMillis(3999));
        assertEquals(2, StandInFills.LOADS.size());

        StandInFills.REVENUES.put("rew_default", 0.002);
        looper.idleFor(Duration.ofMillis(1));
        assertTrue(KiwiMaxAdsManager.isRewardedAdsReady());
        assertEquals(List.of("rew_default", "rew_default", "rew_default"), StandInFills.LOADS);
    }
}
