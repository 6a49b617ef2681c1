package com.applovin.mediation.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.amazon.device.ads.AdError;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.StandInFills;
import com.applovin.sdk.AppLovinSdk;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 5's rules and job 6's error path, in the order one process meets them: no placement id,
 * the retry limit, floors, a displayed view, destroys, a floor that does not parse, an ad with revenue -1.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerRulesTest {
    private final AppLovinSdk sdk = new AppLovinSdk();
    private Activity activity;

    private FunclickAdsCustomNetworkAdapter adapter() {
        return new FunclickAdsCustomNetworkAdapter(sdk);
    }

    private MaxAdapterError failure(FunclickAdsCustomNetworkAdapter adapter, String thirdPartyPlacementId) {
        MaxHost answer = MaxHost.load(adapter, activity, thirdPartyPlacementId);
        assertNull(answer.view);
        return answer.error;
    }

    @Test
    public void bannerRequestsFollowTheFloorStatusAndRetryRules() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        // A missing or short app_id gives no placement id: success, and nothing ever loads.
        FunclickAdsCustomNetworkAdapter adapter = adapter();
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, MaxHost.initialize(adapter, activity, null));
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, MaxHost.initialize(adapter, activity, "fca_"));
        assertSame(MaxAdapterError.INTERNAL_ERROR, failure(adapter, "pid_1"));
        looper.idle();
        assertTrue(StandInFills.LOADS.isEmpty());

        // A unit with no fill is retried 3 times; then a destroy starts loading again. The Amazon
        // slot has no bid, so its error rides on the load.
        FunclickAdsBannerManager.Instance.setAmazonSlotId("amazon_slot");
        MaxHost.initialize(adapter, activity, "fca_777_y");
        failure(adapter, "pid_1");
        looper.idle();
        assertEquals(4, StandInFills.LOADS.size());
        StandInFills.REVENUES.put("777", 0.002);
        adapter.onDestroy();
        looper.idle();
        assertEquals(5, StandInFills.LOADS.size());

        FunclickAdsCustomNetworkAdapter tooHigh = adapter();
        assertNotNull(failure(tooHigh, "pid_3"));
        assertNotNull(failure(adapter(), null));
        FunclickAdsCustomNetworkAdapter shown = adapter();
        MaxAdView view = (MaxAdView) MaxHost.load(shown, activity, "pid_2").view;
        assertTrue(view.getLocalExtraParameter("amazon_ad_error") instanceof AdError);
        assertNotNull(failure(adapter(), "pid_1"));

        // Only the destroy of the request that got the view reloads it.
        tooHigh.onDestroy();
        assertEquals(5, StandInFills.LOADS.size());
        shown.onDestroy();
        assertEquals(6, StandInFills.LOADS.size());
        looper.idle();

        // A floor that is not a number fails and reloads.
        assertNotNull(failure(adapter(), "pid_x"));
        assertEquals(7, StandInFills.LOADS.size());
        assertNotNull(failure(adapter(), "pid_0"));
        looper.idle();

        // A load with revenue -1 destroys its view, so the old view pays nothing once shown.
        FunclickAdsCustomNetworkAdapter dropped = adapter();
        MaxAdView old = (MaxAdView) MaxHost.load(dropped, activity, "pid_1").view;
        StandInFills.REVENUES.put("777", -1.0);
        dropped.onDestroy();
        StandInFills.REVENUES.put("777", 0.002);
        looper.idle();
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(old);
        assertTrue(UnityPlayer.SENT_MESSAGES.isEmpty());
        assertNotSame(old, MaxHost.load(adapter(), activity, "pid_1").view);
    }
}
