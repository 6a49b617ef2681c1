// Stand-in for the AppLovin MAX SDK, which cannot be had here: the SDK instance that MAX hands to an adapter's constructor; nothing of it is used.
package com.applovin.sdk;

public class AppLovinSdk {
}
