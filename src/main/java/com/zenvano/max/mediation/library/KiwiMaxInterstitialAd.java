package com.zenvano.max.mediation.library;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxInterstitialAd;

/**
 * A loaded interstitial in the cache, with the time it was loaded and whether it won its round.
 */
class KiwiMaxInterstitialAd {
    MaxInterstitialAd maxInterstitialAd;
    MaxAd maxAd;
    long cacheTime;
    boolean isWinner;
}
