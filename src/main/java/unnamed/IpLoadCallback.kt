package unnamed

/** Told the country code of the device's IP address, or that no source could give one. */
interface IpLoadCallback {
    fun onCountryLoaded(countryCode: String)

    fun onCountryLoadFailed()
}

/**
 * Both names are the same interface, so an implementation of either serves both.
 */
typealias IpLoaderCallback = IpLoadCallback
