package xyz.dalmeno.gomovies.ads

/** Stand-in: the "remove ads" offer an ad view would show in place of a banner of this size. */
enum class OfferRemoveAds {
    SMALL_BANNER,
    LARGE_BANNER
}
