// Stand-in for the AppLovin MAX SDK, which cannot be had here: a loaded ad, made by StandInFills.
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;
    private final String networkName;
    private final double revenue;

    public MaxAd(String adUnitId, String networkName, double revenue) {
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.revenue = revenue;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return networkName;
    }

    /**
     * Revenue of one impression, in dollars.
     */
    public double getRevenue() {
        return revenue;
    }
}
