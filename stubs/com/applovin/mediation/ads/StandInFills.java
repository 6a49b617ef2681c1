// Stand-in for the AppLovin MAX SDK, which cannot be had here. Not part of the SDK: the stand-in's ad network. Only tests and the example set the fills.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class StandInFills {
    /**
     * The revenue of the ad that a load of each ad unit returns; a unit without one gets no fill.
     */
    public static final Map<String, Double> REVENUES = new HashMap<>();
    /**
     * Every ad unit that a load was started on, in order.
     */
    public static final List<String> LOADS = new ArrayList<>();

    static final String NETWORK_NAME = "StandIn";

    private StandInFills() {}

    /**
     * Answers later on the main looper, as the SDK calls back on the UI thread.
     */
    static void load(String adUnitId, Consumer<MaxAd> onLoaded, Consumer<MaxError> onFailed) {
        LOADS.add(adUnitId);
        Double revenue = REVENUES.get(adUnitId);
        post(() -> {
            if (revenue == null) {
                onFailed.accept(new MaxError(204, "No Fill"));
            } else {
                onLoaded.accept(new MaxAd(adUnitId, NETWORK_NAME, revenue));
            }
        });
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
