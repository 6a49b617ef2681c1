/*
 * Checks that a bid found for the configured Amazon slot reaches the banner load. The first
 * request only starts the cache, and its load runs once the main looper is drained. The second
 * request gets the cached MaxAdView, which carries a DTBAdResponse with the bid, the slot and a
 * 320x50 size as a local extra parameter.
 */
package com.applovin.mediation.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.StandInFills;
import com.applovin.sdk.AppLovinSdk;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6: with an Amazon slot, the 320x50 bid comes first and rides on the MAX load.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerAmazonTest {
    @Test
    public void amazonBidIsPassedToTheBannerLoad() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInFills.REVENUES.put("12345", 0.002);
        DTBAdRequest.BIDS.put("amazon_slot", "bid_1");
        FunclickAdsBannerManager.Instance.setAmazonSlotId("amazon_slot");
        FunclickAdsCustomNetworkAdapter adapter = new FunclickAdsCustomNetworkAdapter(new AppLovinSdk());
        MaxHost.initialize(adapter, activity, "fca_12345_x");

        MaxHost.load(adapter, activity, "pid_1.5");
        // Right after the first request, LOADS is still empty. The load of 12345 runs only when
        // the main looper is drained on the next line.
        assertTrue(StandInFills.LOADS.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("12345"), StandInFills.LOADS);

        // This request comes after the cache has filled, so it is answered with the view. The bid
        // is read back from the view's "amazon_ad_response" extra.
        MaxAdView view = (MaxAdView) MaxHost.load(adapter, activity, "pid_1.5").view;
        DTBAdResponse response = (DTBAdResponse) view.getLocalExtraParameter("amazon_ad_response");
        assertEquals("bid_1", response.getBid());
        assertEquals("amazon_slot", response.getSize().getSlotUUID());
        assertEquals(320, response.getSize().getWidth());
        assertEquals(50, response.getSize().getHeight());
    }
}
