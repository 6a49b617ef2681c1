/*
 * Keeps a small cache of AppLovin MAX interstitial ads and picks which ad unit to load next from a
 * JSON list of units with eCPM floors. requestInterstitialAds stores the activity, base unit and
 * preferences, parses that list, starts a load and begins a recurring expiry check. Each ad loaded
 * in a non-TOP state becomes baseAd and triggers a TOP load on a unit priced from its revenue, and
 * the TOP outcome decides which of the two is marked winner. Loads run one at a time behind
 * isLoadingAd, and hides, failures, expiry checks and winner decisions refill the cache while
 * shouldRequest allows. Showing takes the cached ad with the highest revenue, and the last three
 * load revenues are kept in SharedPreferences to steer the first unit chosen.
 */
package com.zenvano.max.mediation.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaxInterstitialAdsManager {
    private static final String TAG = "KiwiAdsInter";
    /**
     * Eagerly created singleton, so every caller shares the cache, config list and loading flag
     * below.
     */
    private static final MaxInterstitialAdsManager ourInstance = new MaxInterstitialAdsManager();
    /**
     * Thirty minutes in milliseconds; checkCacheExpired drops cached ads older than this.
     */
    private static final long CACHE_EXPIRED_TIME = 30 * 60 * 1000;
    /**
     * Prefix for the preference keys, suffixed with 0, 1 or 2 for the three slots of the revenue
     * window.
     */
    private static final String HISTORY_MAX_INTERSTITIAL_REVENUE = "history_max_interstitial_revenue_";
    private final List<KiwiMaxInterstitialAd> interstitialAdsList = new ArrayList<>();
    private final List<Double> historyRevenueList = new ArrayList<>();
    /**
     * Config entries in the order they appear in the JSON; getAdUnitId relies on that order when
     * scanning from either end.
     */
    private final List<KiwiAdsInfo> adsInfoList = new ArrayList<>();
    private String mBaseInterstitialId;
    private Activity mActivity;
    private SharedPreferences mPreferences;
    /**
     * Counts consecutive BASE load failures to size the retry delay; any successful load resets it
     * to zero.
     */
    private int retryAttempt = 0;
    /**
     * Set while a MaxInterstitialAd load is in flight; createInterstitial drops any request made
     * meanwhile.
     */
    private boolean isLoadingAd = false;
    /**
     * Latest ad loaded in a non-TOP state that is still waiting for its TOP comparison in
     * setWinner.
     */
    private KiwiMaxInterstitialAd baseAd;

    static MaxInterstitialAdsManager getInstance() {
        return ourInstance;
    }

    public boolean isInterstitialAdsReady() {
        KiwiMaxAdsManager.log(TAG, "isInterstitialAdsReady " + interstitialAdsList.size());
        // Walks backwards so removing an entry does not shift the indices still to be visited.
        for (int i = interstitialAdsList.size() - 1; i >= 0; i--) {
            KiwiMaxInterstitialAd ad = interstitialAdsList.get(i);
            // Ads the SDK no longer reports as ready are pruned here, so the check also cleans the
            // cache.
            if (!ad.maxInterstitialAd.isReady()) {
                KiwiMaxAdsManager.log(TAG, "ad is not real ready ");
                interstitialAdsList.remove(i);
            } else {
                KiwiMaxAdsManager.log(TAG, ad.maxInterstitialAd.getAdUnitId() + " ad is not real ready " + ad.maxAd.getNetworkName());
            }
        }
        return !interstitialAdsList.isEmpty();
    }

    public String previewAdInfo() {
        KiwiMaxInterstitialAd topAd = null;
        for (KiwiMaxInterstitialAd ad : interstitialAdsList) {
            // Strict less-than keeps the earlier ad on equal revenue.
            if (topAd == null || topAd.maxAd.getRevenue() < ad.maxAd.getRevenue()) {
                topAd = ad;
            }
        }

        if (topAd != null) {
            return KiwiMaxAdsManager.maxAdToJson(topAd.maxAd);
        }
        // Null when nothing is cached.
        return null;
    }

    public void showInterstitialAds(String placement, String customData) {
        // Also prunes stale ads first, so the highest-revenue pick below only sees ready ads.
        if (isInterstitialAdsReady()) {
            KiwiMaxAdsManager.log(TAG, "showInterstitialAds");
            KiwiMaxInterstitialAd topAd = null;
            for (KiwiMaxInterstitialAd ad : interstitialAdsList) {
                if (topAd == null || topAd.maxAd.getRevenue() < ad.maxAd.getRevenue()) {
                    topAd = ad;
                }
            }

            if (topAd != null) {
                KiwiMaxAdsManager.log(TAG, "showInterstitialAds " + topAd.maxAd.getAdUnitId() + ", " + topAd.maxAd.getRevenue());
                topAd.maxInterstitialAd.showAd(placement, customData);
                // Removed right after showAd, so the cache never offers the same ad twice; its
                // listener still destroys it on hide or display failure.
                interstitialAdsList.remove(topAd);
                // Clearing baseAd keeps a pending TOP result from being compared against an ad
                // already shown.
                if (baseAd == topAd) {
                    baseAd = null;
                }
            }
        }
    }

    public void requestInterstitialAds(Activity activity, String baseAdUnitId, String adsInfo) {
        KiwiMaxAdsManager.log(TAG, "requestInterstitialAds");
        mActivity = activity;
        mBaseInterstitialId = baseAdUnitId;
        // Must be set before any load, because setHistoryRevenue and getHistoryMaxRevenue write
        // and read it.
        mPreferences = activity.getSharedPreferences("max_ad_info", Context.MODE_PRIVATE);
        parseJson(adsInfo);
        // Bidding price 0 makes getAdUnitId choose the first unit from saved revenue history
        // rather than from a live bid.
        loadInterstitialAd(0, LoadState.WIN);
        // Each call schedules another five-minute check loop.
        checkCacheExpired();
    }

    private void parseJson(String adsInfo) {
        try {
            JSONObject jsonObject = new JSONObject(adsInfo);
            // A missing or empty "interstitial" array leaves adsInfoList empty, and every later
            // choice then falls back to the base unit.
            JSONArray jsonArray = jsonObject.optJSONArray("interstitial");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject info = jsonArray.optJSONObject(i);
                    // optDouble gives NaN for a missing "ecpm", and NaN fails both floor
                    // comparisons in getAdUnitId.
                    double ecpm = info.optDouble("ecpm");
                    String adUnit = info.optString("aid");
                    adsInfoList.add(new KiwiAdsInfo(adUnit, ecpm));
                }
            }
            KiwiMaxAdsManager.log(TAG, "top config size " + adsInfoList.size());

        } catch (Exception e) {
            // A parse error keeps whatever entries were added before it.
            KiwiMaxAdsManager.log(TAG, "top config size " + adsInfoList.size() + ", " + e);
        }
    }

    private String getAdUnitId(double biddingPrice) {
        if (adsInfoList.size() == 0) {
            return mBaseInterstitialId;
        }

        String adUnitId = null;
        // A zero price marks the start of a round (WIN state), where no live revenue exists yet.
        if (biddingPrice == 0) {
            double topRevenue = getHistoryMaxRevenue();
            if (topRevenue == 0) {
                return mBaseInterstitialId;
            }

            // Per-impression revenue times 1000 gives a per-thousand price comparable to the
            // config ecpm. Example: max history 0.004 gives 4.0; with floors [5, 3, 1] the scan
            // from the front skips 5 and returns the unit with floor 3.
            double needFloorPrice = topRevenue * 1000;
            for (int i = 0; i < adsInfoList.size(); i++) {
                KiwiAdsInfo adsInfo = adsInfoList.get(i);
                if (adsInfo.mFloorPrice <= needFloorPrice) {
                    adUnitId = adsInfo.mAdUnit;
                    break;
                }
            }

            // If every floor is above the history price, the last entry is used.
            if (adUnitId == null) {
                adUnitId = adsInfoList.get(adsInfoList.size() - 1).mAdUnit;
            }
            return adUnitId;
        }

        // Example: a base ad earning 0.002 gives 2.0; with floors [5, 3, 1] the scan from the back
        // skips 1 and returns the unit with floor 3, the first one above the bid met from that
        // end.
        double needFloorPrice = biddingPrice * 1000;
        for (int i = adsInfoList.size() - 1; i >= 0; i--) {
            KiwiAdsInfo adsInfo = adsInfoList.get(i);
            if (adsInfo.mFloorPrice > needFloorPrice) {
                adUnitId = adsInfo.mAdUnit;
                break;
            }
        }

        // If no floor beats the bid, the first entry is tried.
        if (adUnitId == null) {
            adUnitId = adsInfoList.get(0).mAdUnit;
        }
        return adUnitId;
    }

    private void loadInterstitialAd(double biddingPrice, LoadState loadState) {
        String adUnitId = getAdUnitId(biddingPrice);
        createInterstitial(adUnitId, loadState);
    }

    private void createInterstitial(String adUnitId, LoadState loadState) {
        KiwiMaxAdsManager.log(TAG, "createInterstitial " + adUnitId + ", loadState " + loadState);
        // A request arriving while another load runs is dropped, not queued; the next refill
        // trigger asks again.
        if (isLoadingAd) {
            return;
        }
        isLoadingAd = true;
        // Needs a non-null mActivity, so requestInterstitialAds must have run first.
        MaxInterstitialAd maxInterstitialAd = new MaxInterstitialAd(adUnitId, mActivity);
        //禁用自动重试
        maxInterstitialAd.setExtraParameter("disable_auto_retries", "true");
        // 广告收益回调
        maxInterstitialAd.setRevenueListener(maxAd -> {
            KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdRevenuePaid: id-%s, revenue-%f, network-%s, loadState-%s", maxAd.getAdUnitId(), maxAd.getRevenue(), maxAd.getNetworkName(), loadState));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxAdRevenuePaidEvent", KiwiMaxAdsManager.maxAdToJson(maxAd));
        });
        //缓存广告的回调
        maxInterstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd maxAd) {
                KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdLoaded: id-%s, revenue-%f, network-%s, loadState-%s", maxAd.getAdUnitId(), maxAd.getRevenue(), maxAd.getNetworkName(), loadState));
                // Any successful load, TOP included, resets the BASE retry backoff.
                retryAttempt = 0;
                isLoadingAd = false;
                KiwiMaxInterstitialAd ad = new KiwiMaxInterstitialAd();
                ad.maxInterstitialAd = maxInterstitialAd;
                ad.maxAd = maxAd;
                ad.cacheTime = System.currentTimeMillis();
                interstitialAdsList.add(ad);
                // Every loaded revenue enters the three-slot history that prices the next round's
                // first unit.
                setHistoryRevenue(maxAd.getRevenue());
                // A WIN or BASE ad becomes the base, and its own revenue prices a TOP request for
                // a unit floored above it.
                if (loadState != LoadState.TOP) {
                    baseAd = ad;
                    loadInterstitialAd(maxAd.getRevenue(), LoadState.TOP);
                } else {
                    // A TOP load succeeded: whichever of it and baseAd earns more is marked
                    // winner, and the cache is refilled if needed.
                    setWinner(baseAd, ad);
                    if (shouldRequest()) {
                        loadOptimalAd();
                    }
                }
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {
                KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdDisplayed: id-%s, revenue-%f, network-%s, loadState-%s", maxAd.getAdUnitId(), maxAd.getRevenue(), maxAd.getNetworkName(), loadState));
                //播放回调
                KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxInterstitialAdDisplayedEvent", KiwiMaxAdsManager.maxAdToJson(maxAd));
            }

            @Override
            public void onAdHidden(MaxAd maxAd) {
                KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdHidden: id-%s, revenue-%f, network-%s, loadState-%s", maxAd.getAdUnitId(), maxAd.getRevenue(), maxAd.getNetworkName(), loadState));
                //广告关闭回调
                KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxInterstitialAdHiddenEvent", KiwiMaxAdsManager.maxAdToJson(maxAd));
                // The ad left the cache when it was shown, so destroying here releases it for
                // good.
                maxInterstitialAd.destroy();
                if (shouldRequest()) {
                    loadOptimalAd();
                }
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {
                KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdClicked: id-%s, revenue-%f, network-%s, loadState-%s", maxAd.getAdUnitId(), maxAd.getRevenue(), maxAd.getNetworkName(), loadState));
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                KiwiMaxAdsManager.log(TAG, String.format("onAdLoadFailed: id-%s, code-%s, msg-%s, loadState-%s", adUnitId, maxError.getCode(), maxError.getMessage(), loadState));
                // Clearing isLoadingAd before the branches lets the WIN fallback below start its
                // own load at once.
                maxInterstitialAd.destroy();
                isLoadingAd = false;
                // A failed TOP still lets the waiting base ad be marked winner.
                if (loadState == LoadState.TOP) {
                    setWinner(baseAd, null);
                    if (shouldRequest()) {
                        loadOptimalAd();
                    }
                } else if (loadState == LoadState.BASE) {
                    // Example: first failure waits 2 s, third waits 8 s, and from the sixth on the
                    // delay stays at 2^6 = 64 s.
                    retryAttempt++;
                    //加载失败后按 2 的幂次秒数重试，最长 64 秒
                    long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
                    // new Handler() binds to the calling thread's Looper, here the thread
                    // delivering SDK callbacks.
                    new Handler().postDelayed(() -> {
                        if (shouldRequest()) {
                            loadOptimalAd();
                        }
                    }, delayMillis);
                } else {
                    // A failed WIN-state load falls straight back to the base unit without delay.
                    createInterstitial(mBaseInterstitialId, LoadState.BASE);
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdDisplayFailed: id-%s, revenue-%f, network-%s, error-%s, loadState-%s", maxAd.getAdUnitId(), maxAd.getRevenue(), maxAd.getNetworkName(), maxError.getMessage(), loadState));
                KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxInterstitialAdDisplayFailedEvent", KiwiMaxAdsManager.maxAdToJson(maxAd));
                maxInterstitialAd.destroy();
                if (shouldRequest()) {
                    loadOptimalAd();
                }
            }
        });
        // Results arrive through the listener above; nothing is cached until onAdLoaded.
        maxInterstitialAd.loadAd();
    }

    private boolean shouldRequest() {
        // Without a config list there are no winners, so the cache is simply refilled up to three
        // ads.
        if (adsInfoList.size() == 0) {
            return interstitialAdsList.size() < 3;
        }
        int winnerSize = 0;
        for (KiwiMaxInterstitialAd ad : interstitialAdsList) {
            if (ad.isWinner) {
                winnerSize += 1;
            }
        }
        KiwiMaxAdsManager.log(TAG, "winner size " + winnerSize + ", cache size " + interstitialAdsList.size());
        // With a config list, loading stops only once at least two winners and at least three
        // cached ads exist; otherwise it continues.
        return !(winnerSize >= 2 && interstitialAdsList.size() >= 3);
    }

    /**
     * With no config list every cached ad counts as a winner.
     */
    private int getWinnerSize() {
        if (adsInfoList.size() == 0) {
            return interstitialAdsList.size();
        }
        int winnerSize = 0;
        for (KiwiMaxInterstitialAd ad : interstitialAdsList) {
            if (ad.isWinner) {
                winnerSize += 1;
            }
        }
        return winnerSize;
    }

    private void setWinner(KiwiMaxInterstitialAd baseInterstitial, KiwiMaxInterstitialAd topInterstitial) {
        shouldRequest();
        // A missing side (null baseAd after a show, or null top on TOP failure) lets the other win
        // unopposed; both null marks nothing.
        if (baseInterstitial != null && topInterstitial != null) {
            if (baseInterstitial.maxAd.getRevenue() < topInterstitial.maxAd.getRevenue()) {
                topInterstitial.isWinner = true;
            } else {
                baseInterstitial.isWinner = true;
            }
        } else if (baseInterstitial != null) {
            baseInterstitial.isWinner = true;
        } else if (topInterstitial != null) {
            topInterstitial.isWinner = true;
        }
        // Ends the base/TOP pairing, so the next non-TOP load starts a new one.
        baseAd = null;
        shouldRequest();
    }

    /**
     * Synchronized because it edits the list that getHistoryMaxRevenue may fill lazily.
     */
    private synchronized void setHistoryRevenue(double revenue) {
        // 如果当前历史收益列表大小为3，移除队列中的第一个元素
        if (historyRevenueList.size() == 3) {
            historyRevenueList.remove(0);  // 移除第一个元素
        }

        // 将新的 revenue 添加到列表末尾
        historyRevenueList.add(revenue);
        // All slots are rewritten on each call, since removing the oldest shifts every later value
        // down one key.
        SharedPreferences.Editor editor = mPreferences.edit();
        // 将更新后的历史收益列表写入到 SharedPreferences 中
        for (int i = 0; i < historyRevenueList.size(); i++) {
            Double pre = historyRevenueList.get(i);
            // Stored as float, so the persisted revenues lose precision compared with the
            // in-memory doubles.
            double revenueValue = pre == null ? 0f : pre;
            editor.putFloat(HISTORY_MAX_INTERSTITIAL_REVENUE + i, (float) revenueValue);
        }

        // 提交修改
        editor.apply();
    }

    private double getHistoryMaxRevenue() {
        // 从 SharedPreferences 中读取历史收益列表
        if (historyRevenueList.size() == 0) {
            // Fills the window from preferences only while it is empty, once after start; keys
            // absent from preferences are skipped.
            for (int i = 0; i < 3; ++i) {
                String key = HISTORY_MAX_INTERSTITIAL_REVENUE + i;
                if (mPreferences.contains(key)) {
                    float pre = mPreferences.getFloat(HISTORY_MAX_INTERSTITIAL_REVENUE + i, 0f);
                    historyRevenueList.add((double) pre);
                }
            }
        }

        // 计算并返回最大值
        double maxRevenue = 0;
        // With no history the result stays 0, which makes getAdUnitId use the base unit.
        for (int i = 0; i < historyRevenueList.size(); ++i) {
            Double pre = historyRevenueList.get(i);
            double revenueValue = pre == null ? 0f : pre;
            KiwiMaxAdsManager.log(TAG, "pre revenue " + i + " : " + revenueValue);
            maxRevenue = Math.max(maxRevenue, revenueValue);
        }
        KiwiMaxAdsManager.log(TAG, "max revenue : " + maxRevenue);
        return maxRevenue;
    }

    private void checkCacheExpired() {
        // Reschedules itself at the end, so this runs every five minutes for the life of the
        // process.
        new Handler().postDelayed(() -> {
            KiwiMaxAdsManager.log(TAG, "CheckCacheExpired");
            for (int i = interstitialAdsList.size() - 1; i >= 0; i--) {
                KiwiMaxInterstitialAd ad = interstitialAdsList.get(i);
                // Age is measured from cacheTime, set in onAdLoaded.
                if (System.currentTimeMillis() - ad.cacheTime > CACHE_EXPIRED_TIME) {
                    interstitialAdsList.remove(ad);
                    ad.maxInterstitialAd.destroy();
                }
            }
            // Refills the cache after expiry, even when nothing was removed.
            if (shouldRequest()) {
                loadOptimalAd();
            }
            checkCacheExpired();
        }, 5 * 60 * 1000);
    }


    /**
     * Starts a new round in WIN state, priced from revenue history.
     */
    private void loadOptimalAd() {
        loadInterstitialAd(0, LoadState.WIN);
    }
}
