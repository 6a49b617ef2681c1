// Stand-in for the AppLovin MAX SDK, which cannot be had here: what MAX hands to an adapter's load; MAX, the host, implements it.
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterResponseParameters {
    String getThirdPartyAdPlacementId();
}
