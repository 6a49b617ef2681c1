/*
 * Runs the banner adapter through one cycle, as the mediation SDK would. Two adapter instances
 * share one AppLovinSdk. The first initializes and makes a request that fails but starts a cached
 * load. The second, never initialized itself, gets the cached MaxAdView, so the cache is not kept
 * per adapter instance. Attaching the view sends a revenue event to Unity, and destroying the
 * request that holds the view loads the unit again.
 */
package com.applovin.mediation.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.StandInFills;
import com.applovin.sdk.AppLovinSdk;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5: MAX initializes the adapter, the first request starts the cache, a later request whose
 * floor the cached ad meets gets the view, and its destroy reloads.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerJobTest {
    @Test
    public void cachedBannerGoesToARequestWhoseFloorItMeets() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInFills.REVENUES.put("12345", 0.002);
        AppLovinSdk sdk = new AppLovinSdk();

        FunclickAdsCustomNetworkAdapter first = new FunclickAdsCustomNetworkAdapter(sdk);
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, MaxHost.initialize(first, activity, "fca_12345_x"));
        // No view is cached yet, so the request fails with INTERNAL_ERROR. The load it starts runs
        // only when the looper is drained.
        assertSame(MaxAdapterError.INTERNAL_ERROR, MaxHost.load(first, activity, "pid_1.5").error);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("12345"), StandInFills.LOADS);

        FunclickAdsCustomNetworkAdapter second = new FunclickAdsCustomNetworkAdapter(sdk);
        MaxHost answer = MaxHost.load(second, activity, "pid_1.5");
        assertNull(answer.error);
        MaxAdView view = (MaxAdView) answer.view;
        assertEquals("12345", view.getAdUnitId());
        // The expected height is 50 dp in pixels. At density 2.0 that is 100 px, and the 0.5 delta
        // allows for rounding to an int.
        assertEquals(activity.getResources().getDisplayMetrics().density * 50, view.getLayoutParams().height, 0.5);

        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        // Adding the view to the content view sends the paid event. Index 1 of each sent message
        // is the event name and index 2 its JSON, whose revenue is the 0.002 set above.
        String[] sent = UnityPlayer.SENT_MESSAGES.get(0);
        assertEquals("OnKiwiMaxAdRevenuePaidEvent", sent[1]);
        assertEquals(0.002, new JSONObject(sent[2]).getDouble("revenue"), 1e-9);

        // The destroy loads 12345 again at once, without draining the looper, so LOADS holds two
        // entries.
        second.onDestroy();
        assertEquals(List.of("12345", "12345"), StandInFills.LOADS);
    }
}
