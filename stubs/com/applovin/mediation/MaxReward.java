// Stand-in for the AppLovin MAX SDK, which cannot be had here: the reward of a rewarded ad; the library reads nothing of it.
package com.applovin.mediation;

public class MaxReward {
}
