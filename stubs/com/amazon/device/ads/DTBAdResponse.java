// Stand-in for Amazon's bidding SDK, an ad service that cannot be had here: a bid for one of the requested sizes.
package com.amazon.device.ads;

public class DTBAdResponse {
    private final DTBAdSize size;
    private final String bid;

    public DTBAdResponse(DTBAdSize size, String bid) {
        this.size = size;
        this.bid = bid;
    }

    public DTBAdSize getSize() {
        return size;
    }

    public String getBid() {
        return bid;
    }
}
