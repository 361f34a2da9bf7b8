package unnamed

import io.paperdb.Paper

/**
 * The app's key/value settings, kept in Paper's default book (Paper is initialised by the
 * application). A read returns the default when the key is absent; a number stored under another
 * numeric type, as the remote config's JSON gives it, is read back as the default's type.
 */
object PreferenceStore {

    /**
     * A count stored as 3.0 by a JSON reader and read with default 0 gives 3. A stored "true" read
     * with a Boolean default gives true. Text that is not a number throws NumberFormatException.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String, default: T): T {
        // An absent key and a stored null both give the default.
        val value = Paper.book().read<Any>(key, null) ?: return default
        return when (default) {
            is Long -> (value as? Number)?.toLong() ?: value.toString().toLong()
            is Int -> (value as? Number)?.toInt() ?: value.toString().toInt()
            is Double -> (value as? Number)?.toDouble() ?: value.toString().toDouble()
            is Float -> (value as? Number)?.toFloat() ?: value.toString().toFloat()
            is Boolean -> value as? Boolean ?: value.toString().toBoolean()
            is String -> value.toString()
            else -> value
        } as T
    }

    fun <T> set(key: String, value: T) {
        // A null value throws at the cast; delete() removes a key.
        Paper.book().write(key, value as Any)
    }

    fun <T> put(key: String, value: T) = set(key, value)

    fun delete(key: String) {
        Paper.book().delete(key)
    }
}

/**
 * Other names for the same object.
 */
typealias PrefStore = PreferenceStore
typealias Storage = PreferenceStore
typealias vo0 = PreferenceStore
