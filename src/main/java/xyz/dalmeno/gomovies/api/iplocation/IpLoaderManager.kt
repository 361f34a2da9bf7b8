package xyz.dalmeno.gomovies.api.iplocation

import java.util.ArrayList

import unnamed.AndroidSchedulers
import unnamed.CountryCodeProvider
import unnamed.IpApiSource
import unnamed.IpLoadCallback
import unnamed.JsonCcExtractor
import unnamed.JsonRequestSource
import unnamed.Logger
import unnamed.Schedulers

class IpLoaderManager(private val ipLoadCallback: IpLoadCallback) {

    private val ipLoaders = ArrayList<JsonRequestSource>()
    /**
     * Never reset. After every loader fails, later calls go to onCountryLoadFailed at once. After a
     * success, a new call starts again at the loader that worked.
     */
    private var currentIndexIpLoader = 0

    init {
        ipLoaders.add(IpApiSource())
        ipLoaders.add(JsonCcExtractor())
        ipLoaders.add(CountryCodeProvider())
    }

    // Tries the loaders in order, moving on to the next one on an empty result or an error
    fun tryLoadIp() {
        if (currentIndexIpLoader < ipLoaders.size) {
            val loader = ipLoaders[currentIndexIpLoader]
            loader.requestJson()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    val countryCode = loader.extractString(result)
                    if (countryCode.isNotEmpty()) {
                        ipLoadCallback.onCountryLoaded(countryCode)
                    } else {
                        currentIndexIpLoader++
                        tryLoadIp()
                    }
                }, { err ->
                    Logger.logException(Exception(err))
                    currentIndexIpLoader++
                    tryLoadIp()
                })
        } else {
            // Reached only once the index has passed the last loader.
            ipLoadCallback.onCountryLoadFailed()
        }
    }
}
