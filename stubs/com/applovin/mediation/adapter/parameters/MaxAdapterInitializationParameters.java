// Stand-in for the AppLovin MAX SDK, which cannot be had here: what MAX hands to an adapter's initialize; MAX, the host, implements it.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public interface MaxAdapterInitializationParameters {
    Bundle getServerParameters();
}
