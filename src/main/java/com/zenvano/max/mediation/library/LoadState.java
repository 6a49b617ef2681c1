package com.zenvano.max.mediation.library;

/**
 * The role of an interstitial load: the first ad of a round (WIN), its fallback on the base unit
 * (BASE), or the second ad priced against the first (TOP).
 */
enum LoadState {
    WIN, BASE, TOP
}
