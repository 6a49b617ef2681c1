/*
 * Custom MAX banner adapter that passes each banner request to the shared
 * FunclickAdsBannerManager, tagged with the current time and the third-party placement id. On
 * destroy it reports the same pair, so the manager can tell whether this adapter held the banner.
 * Initialization takes the MAX ad unit id from the server's app_id and reports success whether or
 * not parsing worked.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;

public class FunclickAdsCustomNetworkAdapter extends MediationAdapterBase implements MaxAdViewAdapter
{
  private static final String TAG = "KiwiAdsBanner";

  private String thirdPlacementId;
  private long currentTime;

  public FunclickAdsCustomNetworkAdapter(final AppLovinSdk sdk) {
    super( sdk );
  }

  @Override
  public void loadAdViewAd(final MaxAdapterResponseParameters parameters, final MaxAdFormat adFormat, final Activity activity, MaxAdViewAdapterListener listener)
  {
    thirdPlacementId = parameters.getThirdPartyAdPlacementId();
    // This millisecond timestamp identifies the request, and onDestroy passes it back with the
    // placement id.
    currentTime = System.currentTimeMillis();
    FunclickAdsBannerManager.Instance.loadBannerAd( activity, thirdPlacementId, currentTime, listener );
  }

  @Override
  public void initialize(MaxAdapterInitializationParameters parameters, Activity activity, MaxAdapter.OnCompletionListener onCompletionListener)
  {
    final Bundle serverParameters = parameters.getServerParameters();
    String data = serverParameters.getString("app_id", null );
    // An app_id of four or fewer characters, or any exception while parsing, leaves the manager
    // without an ad unit id. Example: "abcdUNIT_x" gives "UNIT_x", then "UNIT".
    if ( data != null && data.length() > 4 ) {
      try {
        // skip the 4-character prefix; the placement id is the first "_"-separated part
        data = data.trim().substring(4);

        String[] split = data.split("_");
        FunclickAdsBannerManager.Instance.initialize( split[0] );

        Log.e(TAG, "Banner Adapter initialized " + data);
      } catch(Exception e) {}
    }
    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
  }

  @Override
  public void onDestroy()
  {
    // If no load happened, the time is 0 and the id is null, which never matches the manager's
    // record.
    FunclickAdsBannerManager.Instance.destroy( currentTime, thirdPlacementId );
  }

  @Override
  public String getAdapterVersion()
  {
    return "1.0";
  }

  @Override
  public String getSdkVersion()
  {
    return "1";
  }
}
