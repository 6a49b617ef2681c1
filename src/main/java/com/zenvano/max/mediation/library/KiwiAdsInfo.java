package com.zenvano.max.mediation.library;

/**
 * One configured ad unit and its eCPM floor, as read from the JSON config.
 */
class KiwiAdsInfo {
    final String mAdUnit;
    final double mFloorPrice;

    KiwiAdsInfo(String adUnit, double floor) {
        mAdUnit = adUnit;
        mFloorPrice = floor;
    }
}
