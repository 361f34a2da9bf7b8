package unnamed

/** Whether the one-time lifetime offer has been shown (PreferencesKt), as a property. */
var isShowOneTimeOffer: Boolean
    get() = isShowOneTimeOffer()
    set(value) = setShowOneTimeOffer(value)
