/*
 * Keeps a pool of loaded AppLovin MAX rewarded ads from several ad units and shows the one with
 * the highest revenue. requestRewardedAds must run first. It stores the activity and preferences,
 * reads a JSON list of unit and eCPM-floor pairs, loads the default unit plus one unit chosen from
 * stored revenue history, and starts a five-minute expiry sweep. Each successful load adds the ad
 * to rewardedAdsList and to the revenue history, and a non-top success starts one more load on a
 * unit whose floor beats that revenue. Failures retry per unit with backoff through
 * rewardedAdRetryHashMap, while hides, display failures and expiries reload the same unit.
 */
package com.zenvano.max.mediation.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaxRewardedAdsManager {

	private static final String TAG = "KiwiAdsRewarded";

	/**
	 * Created eagerly, and getInstance always returns this one object, so all the lists and maps
	 * below are shared by every caller.
	 */
	private static final MaxRewardedAdsManager ourInstance = new MaxRewardedAdsManager();

	private Activity mActivity;

	private SharedPreferences mPreferences;

	/**
	 * 30 minutes in milliseconds (1,800,000). checkCacheExpired sweeps every sixth of this, which
	 * is every 5 minutes.
	 */
	private static final long CACHE_EXPIRED_TIME = 30 * 60 * 1000L;

	/**
	 * Kept in config order. getAdUnitId scans it from the end and falls back to index 0, so the
	 * JSON order decides which unit is picked.
	 */
	private final List<KiwiAdsInfo> adsInfoList = new ArrayList<>();

	/**
	 * Loaded ads that have not been shown yet. Showing an ad or letting it expire removes it.
	 */
	private final List<KiwiMaxRewardedAd> rewardedAdsList = new ArrayList<>();

	/**
	 * Holds the revenues of the last three loads at most, oldest first, mirrored to preferences
	 * under this prefix plus index 0 to 2.
	 */
	private final List<Double> historyRevenueList = new ArrayList<>();

	private static final String HISTORY_MAX_REWARDED_REVENUE = "history_max_rewarded_revenue_";

	static MaxRewardedAdsManager getInstance() {
		return ourInstance;
	}

	public boolean isRewardedAdsReady() {
		KiwiMaxAdsManager.log(TAG, "isRewardedAdsReady " + rewardedAdsList.size());
		// Counts only cached entries and does not ask the SDK whether each one is still ready.
		return !rewardedAdsList.isEmpty();
	}

	public void showRewardedAds(String placement, String customData) {
		if (isRewardedAdsReady()) {
			KiwiMaxAdsManager.log(TAG, "showRewardedAds");
			KiwiMaxRewardedAd maxRewardAd = null;
			// Keeps the highest getRevenue. The strict comparison keeps the earliest entry on a
			// tie.
			for (var ad : rewardedAdsList) {
				if (maxRewardAd == null || maxRewardAd.maxAd.getRevenue() < ad.maxAd.getRevenue()) {
					maxRewardAd = ad;
				}
			}

			if (maxRewardAd != null) {
				KiwiMaxAdsManager.log(TAG, "showRewardedAds " + maxRewardAd.maxAd.getAdUnitId() + ", " + maxRewardAd.maxAd.getRevenue());
				MaxRewardedAd.getInstance(maxRewardAd.maxAd.getAdUnitId(), mActivity).showAd(placement, customData);
				// Removed right after showAd so it is never offered twice. The unit reloads later
				// in onAdHidden or onAdDisplayFailed.
				rewardedAdsList.remove(maxRewardAd);
			}
		}
	}

	/**
	 * Uses the same highest-revenue choice as showRewardedAds but leaves the list untouched.
	 * Returns null when the list is empty.
	 */
	public String previewAdInfo() {
		KiwiMaxRewardedAd maxRewardAd = null;
		for (var ad : rewardedAdsList) {
			if (maxRewardAd == null || maxRewardAd.maxAd.getRevenue() < ad.maxAd.getRevenue()) {
				maxRewardAd = ad;
			}
		}

		if (maxRewardAd != null) {
			return KiwiMaxAdsManager.maxAdToJson(maxRewardAd.maxAd);
		}

		return null;
	}

	public void requestRewardedAds(Activity activity, String defaultAdUnitId, String dynamicAdUnit) {
		KiwiMaxAdsManager.log(TAG, "requestRewardedAds");
		mActivity = activity;
		// Must be set before any load completes, because onAdLoaded writes history through
		// setHistoryRevenue.
		mPreferences = mActivity.getSharedPreferences("max_ad_info", Context.MODE_PRIVATE);
		parseJson(dynamicAdUnit);
		// The default unit loads as non-top. The second pick passes revenue 0, which makes
		// getAdUnitId use the stored history.
		createRewardedAd(defaultAdUnitId, false);
		loadRewardedAd(0, false);
		checkCacheExpired();
	}

	/**
	 * Appends to adsInfoList. Invalid JSON leaves it unchanged, so only the default unit gets
	 * loaded; an entry that is not an object ends the parse there.
	 */
	private void parseJson(String configuration) {
		try {
			var jsonObject = new JSONObject(configuration);
			JSONArray topArray = jsonObject.optJSONArray("rewarded");
			if (topArray != null && topArray.length() > 0) {
				for (int i = 0; i < topArray.length(); i++) {
					var json = topArray.optJSONObject(i);
					// optDouble returns NaN when ecpm is absent. Every comparison with NaN is
					// false, so such an entry can be chosen only as the index-0 fallback.
					var ecpm = json.optDouble("ecpm");
					var adUnit = json.optString("aid");
					adsInfoList.add(new KiwiAdsInfo(adUnit, ecpm));
				}
			}
			KiwiMaxAdsManager.log(TAG, "top config size " + adsInfoList.size());
		} catch (Exception exception) {
			KiwiMaxAdsManager.log(TAG, "top config size " + adsInfoList.size() + ", " + exception);
		}
	}

	private String getAdUnitId(double previewRevenue) {
		if (adsInfoList.size() == 0) return null;
		String adUnitId = null;
		// Revenue is per impression and floors are per thousand. For example, 0.008 becomes 8;
		// with floors A=5, B=10, C=20, the scan from the end picks C, skipping any unit that is
		// already ready.
		if (previewRevenue != 0) {
			double fixedRevenue = previewRevenue * 1000.0;
			for (int i = adsInfoList.size() - 1; i >= 0; i--) {
				var adsInfo = adsInfoList.get(i);
				if (adsInfo.mFloorPrice > fixedRevenue && !isRewardedAdReady(adsInfo.mAdUnit)) {
					adUnitId = adsInfo.mAdUnit;
					break;
				}
			}
		} else {
			double maxRevenue = getHistoryMaxRevenue();
			// With no history, the method returns null here and skips the index-0 fallback.
			if (maxRevenue == 0) return null;
			double fixedRevenue = maxRevenue * 1000.0;
			for (int i = adsInfoList.size() - 1; i >= 0; i--) {
				var adsInfo = adsInfoList.get(i);
				// Picks the entry after the one whose floor beats the history, so the last entry
				// never matches at its own index. For example, a max of 0.004 becomes 4, and B=10
				// exceeds it, so C is loaded.
				if (adsInfo.mFloorPrice > fixedRevenue && i + 1 < adsInfoList.size()) {
					var nextAdsInfo = adsInfoList.get(i + 1);
					if (!isRewardedAdReady(nextAdsInfo.mAdUnit)) {
						adUnitId = nextAdsInfo.mAdUnit;
						break;
					}
				}
			}
		}

		// Reached when nothing above matched. Returns null when the first unit is already ready,
		// and createRewardedAd then does nothing.
		if (adUnitId == null && !isRewardedAdReady(adsInfoList.get(0).mAdUnit)) {
			adUnitId = adsInfoList.get(0).mAdUnit;
		}
		return adUnitId;
	}

	private boolean isRewardedAdReady(String adUnitId) {
		return MaxRewardedAd.getInstance(adUnitId, mActivity).isReady();
	}

	private void loadRewardedAd(double preRevenue, boolean isTop) {
		createRewardedAd(getAdUnitId(preRevenue), isTop);
	}

	/**
	 * Load state per unit. An absent key means idle or loaded, 0 means a load is in flight, and n
	 * > 0 means n failures with a retry pending.
	 */
	private final HashMap<String, Integer> rewardedAdRetryHashMap = new HashMap<>();

	private void createRewardedAd(final String adUnitId, final boolean isTop) {
		KiwiMaxAdsManager.log(TAG, "createRewardedAd " + adUnitId + ", isTop " + isTop);
		if (adUnitId == null) return;
		int retryCount = 0;
		if (rewardedAdRetryHashMap.containsKey(adUnitId)) {
			Integer storedCount = rewardedAdRetryHashMap.get(adUnitId);
			if (storedCount != null) {
				retryCount = storedCount;
			}
			// A count of 0 means a load is already in flight, so a second request for the same
			// unit is dropped.
			if (retryCount == 0) {
				KiwiMaxAdsManager.log(TAG, "already in caching");
				return;
			}
			KiwiMaxAdsManager.log(TAG, "try count " + retryCount);
		} else {
			KiwiMaxAdsManager.log(TAG, "first try");
			rewardedAdRetryHashMap.put(adUnitId, 0);
		}
		MaxRewardedAd mAd = MaxRewardedAd.getInstance(adUnitId, mActivity);
		// Turns off SDK-side retries so the backoff in onAdLoadFailed is the only retry path.
		mAd.setExtraParameter("disable_auto_retries", "true");
		mAd.setRevenueListener(ad -> {
			KiwiMaxAdsManager.log(TAG, String.format("onAdRevenuePaid: id-%s, revenue-%f, network-%s, isTop-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName(), isTop));
			KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxAdRevenuePaidEvent", KiwiMaxAdsManager.maxAdToJson(ad));
		});

		mAd.setListener(new MaxRewardedAdListener() {

			@Override
			public void onUserRewarded(MaxAd ad, MaxReward maxReward) {
				KiwiMaxAdsManager.log(TAG, String.format("onUserRewarded: id-%s, revenue-%f, network-%s, isTop-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName(), isTop));
				KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxRewardedAdReceivedRewardEvent", KiwiMaxAdsManager.maxAdToJson(ad));
			}

			@Override
			public void onAdLoaded(MaxAd maxAd) {
				KiwiMaxAdsManager.log(TAG, String.format("onAdLoaded: id-%s, revenue-%f, network-%s, isTop-%s", maxAd.getAdUnitId(), maxAd.getRevenue(), maxAd.getNetworkName(), isTop));
				rewardedAdRetryHashMap.remove(maxAd.getAdUnitId());
				KiwiMaxRewardedAd rewardedAd = new KiwiMaxRewardedAd();
				rewardedAd.maxAd = maxAd;
				rewardedAd.cacheTime = System.currentTimeMillis();
				rewardedAdsList.add(rewardedAd);
				setHistoryRevenue(maxAd.getRevenue());
				// Only a non-top load chains, and it passes its own revenue so the next pick needs
				// a higher floor. Top loads never chain, which stops the chain after one step.
				if (!isTop) loadRewardedAd(maxAd.getRevenue(), true);
			}

			@Override
			public void onAdDisplayed(MaxAd ad) {
				KiwiMaxAdsManager.log(TAG, String.format("onAdDisplayed: id-%s, revenue-%f, network-%s, isTop-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName(), isTop));
				KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxRewardedAdDisplayedEvent", KiwiMaxAdsManager.maxAdToJson(ad));
			}

			@Override
			public void onAdHidden(MaxAd ad) {
				KiwiMaxAdsManager.log(TAG, String.format("onAdHidden: id-%s, revenue-%f, network-%s, isTop-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName(), isTop));
				KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxRewardedAdHiddenEvent", KiwiMaxAdsManager.maxAdToJson(ad));
				// onAdLoaded already removed this unit's key, so this starts a fresh load instead
				// of hitting the in-flight check.
				createRewardedAd(ad.getAdUnitId(), true);
			}

			@Override
			public void onAdClicked(MaxAd ad) {
				KiwiMaxAdsManager.log(TAG, String.format("onAdClicked: id-%s, revenue-%f, network-%s, isTop-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName(), isTop));
			}

			@Override
			public void onAdLoadFailed(String adUnitId, MaxError error) {
				KiwiMaxAdsManager.log(TAG, String.format("onAdLoadFailed: id-%s, code-%s, msg-%s, isTop-%s", adUnitId, error.getCode(), error.getMessage(), isTop));
				if (!rewardedAdRetryHashMap.containsKey(adUnitId)) {
					rewardedAdRetryHashMap.put(adUnitId, 0);
				}
				Integer tryCount = rewardedAdRetryHashMap.get(adUnitId);
				// The count is now at least 1, which lets the delayed createRewardedAd pass the
				// in-flight check.
				if (tryCount != null) tryCount++;
				else tryCount = 1;
				rewardedAdRetryHashMap.put(adUnitId, tryCount);
				// Exponential backoff, capped at 2^6 seconds
				long retryDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, tryCount)));
				// The delays come to 2 s after one failure, 8 s after three, and 64 s from six
				// failures on. The no-argument Handler posts to the calling thread's looper.
				new Handler().postDelayed(() -> createRewardedAd(adUnitId, isTop), retryDelay);
			}

			@Override
			public void onAdDisplayFailed(MaxAd ad, MaxError error) {
				KiwiMaxAdsManager.log(TAG, String.format("onAdDisplayFailed: id-%s, revenue-%f, network-%s, error-%s, isTop-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName(), error.getMessage(), isTop));
				KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxRewardedAdDisplayFailedEvent", KiwiMaxAdsManager.maxAdToJson(ad));
				// Destroys the instance before reloading the same unit as top, so no chained load
				// follows.
				mAd.destroy();
				createRewardedAd(ad.getAdUnitId(), true);
			}

			@Override
			public void onRewardedVideoStarted(MaxAd ad) {

			}

			@Override
			public void onRewardedVideoCompleted(MaxAd ad) {

			}
		});
		mAd.loadAd();
	}

	private synchronized void setHistoryRevenue(double revenue) {
		// Drops the oldest value so that at most three are kept. For example, 0.01, 0.02, 0.005
		// followed by 0.03 gives 0.02, 0.005, 0.03.
		if (historyRevenueList.size() == 3) {
			historyRevenueList.remove(0);
		}
		historyRevenueList.add(revenue);
		var editor = mPreferences.edit();
		for (int i = 0; i < historyRevenueList.size(); i++) {
			Double historyRevenue = historyRevenueList.get(i);
			// Stored as floats, so values read back after a restart lose double precision.
			editor.putFloat(HISTORY_MAX_REWARDED_REVENUE + i, (float) (historyRevenue == null ? 0 : historyRevenue));
		}
		editor.apply();
	}

	private double getHistoryMaxRevenue() {
		// Refills from preferences only while the in-memory list is empty, as after a process
		// restart.
		if (historyRevenueList.size() == 0) {
			for (int i = 0; i < 3; i++) {
				if (mPreferences.contains(HISTORY_MAX_REWARDED_REVENUE + i)) {
					float temp = mPreferences.getFloat(HISTORY_MAX_REWARDED_REVENUE + i, 0);
					historyRevenueList.add((double) temp);
				}
			}
		}
		double realMax = 0;
		for (int i = 0; i < historyRevenueList.size(); i++) {
			Double historyRevenue = historyRevenueList.get(i);
			double curRevenue = historyRevenue == null ? 0 : historyRevenue;
			KiwiMaxAdsManager.log(TAG, "pre revenue " + i + " : " + curRevenue);
			realMax = Math.max(realMax, curRevenue);
		}
		KiwiMaxAdsManager.log(TAG, "max revenue : " + realMax);
		return realMax;
	}

	private void checkCacheExpired() {
		new Handler().postDelayed(() -> {
			KiwiMaxAdsManager.log(TAG, "CheckCacheExpired");
			// Iterates backwards so that removing an entry does not shift the entries still to be
			// visited.
			for (int i = rewardedAdsList.size() - 1; i >= 0; i--) {
				KiwiMaxRewardedAd rewardedAd = rewardedAdsList.get(i);
				if (rewardedAd == null) {
					rewardedAdsList.remove(null);
				} else if ((System.currentTimeMillis() - rewardedAd.cacheTime) > CACHE_EXPIRED_TIME) {
					rewardedAdsList.remove(rewardedAd);
					MaxRewardedAd.getInstance(rewardedAd.maxAd.getAdUnitId(), mActivity).destroy();
					// Reloads as top so the expiry reload does not chain another unit.
					createRewardedAd(rewardedAd.maxAd.getAdUnitId(), true);
				}
			}
			// Reposts itself, so the sweep keeps running after each pass.
			checkCacheExpired();
		}, CACHE_EXPIRED_TIME / 6);
	}
}
