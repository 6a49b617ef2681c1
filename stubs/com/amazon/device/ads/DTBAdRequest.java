// Stand-in for Amazon's bidding SDK, an ad service that cannot be had here: a bid request, answered from the stand-in-only BIDS that tests and the example set.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DTBAdRequest {
    /**
     * Stand-in only: the bid for each slot; a slot without one gets no bid.
     */
    public static final Map<String, String> BIDS = new HashMap<>();

    private final List<DTBAdSize> sizes = new ArrayList<>();

    public void setSizes(DTBAdSize... adSizes) {
        sizes.clear();
        sizes.addAll(Arrays.asList(adSizes));
    }

    /**
     * Answers later on the main looper with the first size whose slot has a bid.
     */
    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (DTBAdSize size : sizes) {
                String bid = BIDS.get(size.getSlotUUID());
                if (bid != null) {
                    callback.onSuccess(new DTBAdResponse(size, bid));
                    return;
                }
            }
            callback.onFailure(new AdError("No bid"));
        });
    }
}
