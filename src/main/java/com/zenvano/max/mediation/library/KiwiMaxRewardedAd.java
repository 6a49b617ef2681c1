package com.zenvano.max.mediation.library;

import com.applovin.mediation.MaxAd;

/**
 * A loaded rewarded ad in the pool, with the time it was loaded.
 */
class KiwiMaxRewardedAd {
    MaxAd maxAd;
    long cacheTime;
}
