package unnamed

/** Cached lists kept in the settings store, each with the time it was saved. */
object CacheHelper {
    fun <T> load(key: String, default: T): T = PreferenceStore["cache_$key", default]

    fun <T> save(key: String, value: T) {
        PreferenceStore.set("cache_$key", value)
        // Without this stamp isFresh reads time 0, so the entry always counts as due.
        PreferenceStore.set("cache_time_$key", System.currentTimeMillis())
    }

    /**
     * True when the entry is due for a fresh load: it was saved more than [maxAge] milliseconds
     * ago, or never.
     */
    fun isFresh(key: String, maxAge: Long) =
        System.currentTimeMillis() - PreferenceStore["cache_time_$key", 0L] > maxAge
}
