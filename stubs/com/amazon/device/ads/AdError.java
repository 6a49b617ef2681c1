// Stand-in for Amazon's bidding SDK, an ad service that cannot be had here: why no bid came.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
