// Stand-in for the SafeDK bridge, which cannot be had here: it destroys a banner view.
package com.safedk.android.internal.special;

import com.applovin.mediation.ads.MaxAdView;

public class SpecialsBridge {
    public static void maxAdViewDestroy(MaxAdView view) {
        if (view != null) {
            view.destroy();
        }
    }
}
