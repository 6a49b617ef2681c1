/*
 * Keeps one MAX banner loaded ahead of time and hands it to the mediation adapter only when its
 * revenue meets the floor carried in the third-party placement id. loadBannerAd runs on the UI
 * thread: while no view exists it fails the request and starts building the shared MaxAdView, and
 * afterwards it compares the cached ad's revenue times 1000 against the floor. destroy matches the
 * time and id recorded on a successful hand-out to free the banner and reload it. The view
 * listener's callbacks update maxAd, adStatus and the retry counter that both paths read, and
 * initialize must supply the ad unit id before any view can be built.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.zenvano.max.mediation.library.KiwiMaxAdsManager;
import com.safedk.android.internal.special.SpecialsBridge;

public class FunclickAdsBannerManager {
    private final static String TAG = "KiwiAdsBanner";

    /**
     * Number of immediate retries onAdLoadFailed makes; once reached, only destroy can restart
     * loading.
     */
    private final static int REQUEST_LIMIT = 3;

    public enum AdStatus {
        None, Loading, Failed, Loaded, Displaying
    }

    /**
     * Single shared instance, so every adapter reads and writes the same view, cached ad and
     * status.
     */
    public static FunclickAdsBannerManager Instance = new FunclickAdsBannerManager();

    private String placementId;
    private String amazonSlotId;

    private MaxAdView adView;
    private MaxAd maxAd;
    /**
     * Goes to Loading when a load is requested, Loaded on a load with known revenue, Displaying
     * once handed out, and Failed on a load error.
     */
    private AdStatus adStatus = AdStatus.None;

    /**
     * currentTime and thirdPid record which request received the banner, so destroy can tell
     * whether the caller being destroyed is its holder.
     */
    private long currentTime;
    private String thirdPid = "";

    /**
     * Counts retries after load failures; reset to 0 on every successful load.
     */
    private int currentAttempt = 0;

    private FunclickAdsBannerManager() {}

    public void setAmazonSlotId(String slotId) {
        this.amazonSlotId = slotId;
    }

    /**
     * loadBanner returns without doing anything while this id is null.
     */
    public void initialize(String pid) {
        this.placementId = pid;
    }

    /**
     * Every branch reports either success or failure to the listener.
     */
    public void loadBannerAd(Activity activity, String thirdPlacementId, long time, MaxAdViewAdapterListener listener) {
        activity.runOnUiThread(() -> {
            // The first request has no banner yet, so it fails at once and starts building the
            // view so that later requests can be served.
            if ( adView == null ) {
                KiwiMaxAdsManager.log(TAG, "loadAdViewAd");
                listener.onAdViewAdLoadFailed( MaxAdapterError.INTERNAL_ERROR );
                loadBanner(activity);
            } else {
                if (maxAd != null) {
                    try {
                        if (thirdPlacementId != null) {
                            // the third-party placement id carries the floor eCPM as "pid_<value>"
                            String ecpm = thirdPlacementId.replace("pid_", "");
                            // Worked example: "pid_1.5" gives 1.5, and a cached revenue of 0.002
                            // gives 2.0 >= 1.5, so the banner is served. Non-numeric text throws
                            // and reaches the catch below.
                            double value = Double.parseDouble(ecpm);
                            KiwiMaxAdsManager.log(TAG, "loadAdViewAd ecpm : " + ecpm);
                            // A banner already Displaying is never handed to a second request,
                            // whatever its revenue.
                            if (adStatus != AdStatus.Displaying && maxAd.getRevenue() * 1000 >= value) {
                                // destroy later needs exactly this time and id pair to recognise
                                // the holder.
                                currentTime = time;
                                this.thirdPid = thirdPlacementId;

                                listener.onAdViewAdLoaded( adView );
                                adStatus = AdStatus.Displaying;
                            } else {
                                KiwiMaxAdsManager.log(TAG, "value is less or displaying " + thirdPlacementId + ", " + adStatus + ", " + (maxAd.getRevenue() * 1000));
                                listener.onAdViewAdLoadFailed( MaxAdapterError.INTERNAL_ERROR );
                            }
                        } else {
                            KiwiMaxAdsManager.log(TAG, "third placement id null");
                            listener.onAdViewAdLoadFailed( MaxAdapterError.INTERNAL_ERROR );
                        }
                    } catch (Exception ex) {
                        KiwiMaxAdsManager.log(TAG, "exception " + thirdPlacementId);
                        listener.onAdViewAdLoadFailed( MaxAdapterError.INTERNAL_ERROR );
                        // Drops the cached ad and asks for a fresh one after a parse error.
                        reloadAd();
                    }
                } else {
                    KiwiMaxAdsManager.log(TAG, "No ads cached " + thirdPlacementId);
                    listener.onAdViewAdLoadFailed( MaxAdapterError.INTERNAL_ERROR );
                }
            }
        });
    }

    /**
     * A destroy whose time and id match the holder clears the record first, so a repeated destroy
     * with the same pair does nothing, and then reloads. Otherwise a failed view with exhausted
     * retries is restarted with a fresh counter; a null id never matches because thirdPid is never
     * null.
     */
    public void destroy( long time, String thirdPlacementId ) {
        KiwiMaxAdsManager.log(TAG, "destroy : " + currentTime + ", " + time + ", " + thirdPlacementId + ", attempt " + currentAttempt);
        if ( currentTime == time && thirdPid.equals(thirdPlacementId) ) {
            currentTime = 0;
            thirdPid = "";
            reloadAd();
        } else if( adStatus == AdStatus.Failed && currentAttempt >= REQUEST_LIMIT ) {
            currentAttempt = 0;
            reloadAd();
        }
    }

    /**
     * Clearing maxAd stops loadBannerAd from serving the old ad while the new load runs. Status
     * moves to Loading only if a view exists.
     */
    private void reloadAd() {
        maxAd = null;
        if ( adView != null ) {
            KiwiMaxAdsManager.log(TAG, "reload banner");
            adView.loadAd();
            adStatus = AdStatus.Loading;
        }
    }

    /**
     * Builds the view at most once while adView is set. The callbacks capture activity, which is
     * reused if the view has to be rebuilt.
     */
    private void loadBanner(Activity activity) {
        if (placementId == null) {
            return;
        }

        if ( adView == null ) {
            adView = new MaxAdView( placementId, activity );
            adView.setRevenueListener(ad -> {
                KiwiMaxAdsManager.log(TAG, "onAdRevenuePaid " + ad.getRevenue());
                KiwiMaxAdsManager.forwardUnityEvent( "OnKiwiMaxAdRevenuePaidEvent", KiwiMaxAdsManager.maxAdToJson( ad ) );
            });

            adView.setListener( new MaxAdViewAdListener() {
                @Override
                public void onAdExpanded(final MaxAd ad) {
                    KiwiMaxAdsManager.log(TAG, "onAdExpanded");
                }

                @Override
                public void onAdCollapsed(final MaxAd ad) {
                    KiwiMaxAdsManager.log(TAG, "onAdCollapsed");
                }

                @Override
                public void onAdLoaded(final MaxAd ad) {
                    // Any load, even a discarded one, resets the retry count.
                    currentAttempt = 0;
                    // A revenue of -1 makes the ad unusable for the floor check, so the view is
                    // destroyed and a new one is built and loaded.
                    if ( ad.getRevenue() == -1 ) {
                        maxAd = null;
                        SpecialsBridge.maxAdViewDestroy(adView);
                        adView = null;

                        loadBanner(activity);
                    } else {
                        adStatus = AdStatus.Loaded;
                        maxAd = ad;
                    }
                    KiwiMaxAdsManager.log(TAG, "onAdLoaded: " + ad.getRevenue() + ", network: " + ad.getNetworkName());
                }

                @Override
                public void onAdDisplayed(final MaxAd ad) {
                    KiwiMaxAdsManager.log(TAG, "onAdDisplayed");
                }

                @Override
                public void onAdHidden(final MaxAd ad) {
                    KiwiMaxAdsManager.log(TAG, "onAdHidden");
                }

                @Override
                public void onAdClicked(final MaxAd ad) {
                    KiwiMaxAdsManager.log(TAG, "onAdClicked");
                }

                @Override
                public void onAdLoadFailed(final String adUnitId, final MaxError error){
                    adStatus = AdStatus.Failed;
                    KiwiMaxAdsManager.log(TAG, "onAdLoadFailed");

                    // Example: with a limit of 3, up to three reloads run straight after failures,
                    // and the status then stays Failed until destroy.
                    if ( currentAttempt < REQUEST_LIMIT ) {
                        currentAttempt++;
                        adView.loadAd();
                    }
                }

                @Override
                public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                    KiwiMaxAdsManager.log(TAG, "onAdDisplayFailed");
                }
            });

            // Width fills the parent and the height comes from the library's banner dimension.
            int height = activity.getResources().getDimensionPixelSize(com.zenvano.max.mediation.library.R.dimen.fca_banner_height);
            adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));

            // Auto refresh is stopped so the cached ad stays the same until reloadAd requests
            // another.
            adView.setExtraParameter( "allow_pause_auto_refresh_immediately", "true" );
            adView.stopAutoRefresh();

            // With an Amazon slot, the Amazon bid request runs first, and either callback attaches
            // its response or error to the view before starting the MAX load.
            if ( amazonSlotId != null && amazonSlotId.length() > 0 ) {
                KiwiMaxAdsManager.log(TAG, "load amazon banner: " + amazonSlotId);

                AppLovinSdkUtils.Size applovinBannerSize = MaxAdFormat.BANNER.getSize();
                DTBAdSize bannerSize = new DTBAdSize( applovinBannerSize.getWidth(), applovinBannerSize.getHeight(), amazonSlotId );

                DTBAdRequest loader = new DTBAdRequest();
                loader.setSizes( bannerSize );
                loader.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(AdError adError) {
                        KiwiMaxAdsManager.log(TAG, "load amazon banner fail");
                        adView.setLocalExtraParameter("amazon_ad_error", adError);
                        adView.loadAd();
                    }

                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                        KiwiMaxAdsManager.log(TAG, "load amazon banner success");
                        adView.setLocalExtraParameter( "amazon_ad_response", dtbAdResponse );
                        adView.loadAd();
                    }
                });

                adStatus = AdStatus.Loading;
            } else {
                adView.loadAd();
            }

            adStatus = AdStatus.Loading;
        }
    }

}
