/*
 * Helpers that call the adapter's initialize and loadAdViewAd the way the mediation SDK would, and
 * return what the adapter reported. initialize returns the status given to the completion
 * callback. load returns a MaxHost that acted as the listener and recorded either the view or the
 * error.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;

/**
 * Plays MAX's part for the adapter in tests: hands in the parameters and keeps the answer.
 */
class MaxHost implements MaxAdViewAdapterListener {
    View view;
    MaxAdapterError error;

    @Override
    public void onAdViewAdLoaded(View adView) {
        view = adView;
    }

    @Override
    public void onAdViewAdLoadFailed(MaxAdapterError adapterError) {
        error = adapterError;
    }

    static MaxAdapter.InitializationStatus initialize(FunclickAdsCustomNetworkAdapter adapter, Activity activity, String appId) {
        Bundle serverParameters = new Bundle();
        serverParameters.putString("app_id", appId);
        // A one-element array lets the lambda store the status. It stays null if the adapter has
        // not called back before initialize returns.
        MaxAdapter.InitializationStatus[] status = new MaxAdapter.InitializationStatus[1];
        adapter.initialize(() -> serverParameters, activity, (result, message) -> status[0] = result);
        return status[0];
    }

    static MaxHost load(FunclickAdsCustomNetworkAdapter adapter, Activity activity, String thirdPartyPlacementId) {
        // Both fields stay null until the adapter answers, so a caller that reads them right away
        // sees only an answer given during the call.
        MaxHost answer = new MaxHost();
        adapter.loadAdViewAd(() -> thirdPartyPlacementId, MaxAdFormat.BANNER, activity, answer);
        return answer;
    }
}
