// Stand-in for the AppLovin MAX SDK, which cannot be had here: the error an adapter reports to MAX.
package com.applovin.mediation.adapter;

public class MaxAdapterError {
    public static final MaxAdapterError INTERNAL_ERROR = new MaxAdapterError();

    private MaxAdapterError() {}
}
