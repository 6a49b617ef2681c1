// Stand-in for the AppLovin MAX SDK, which cannot be had here: called when an ad that is shown pays its revenue.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
