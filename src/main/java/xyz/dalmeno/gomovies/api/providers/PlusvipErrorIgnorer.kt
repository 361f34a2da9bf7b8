package xyz.dalmeno.gomovies.api.providers

/**
 * Error handler that drops the throwable; nothing is logged or reported.
 */
internal object PlusvipErrorIgnorer : Function1<Throwable, Unit> {

    override fun invoke(throwable: Throwable) {
        // do nothing for error callback
    }
}
