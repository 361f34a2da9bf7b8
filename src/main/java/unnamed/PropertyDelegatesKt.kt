package unnamed

import kotlin.reflect.KProperty

/**
 * Lets these types back delegated properties; every read calls invoke().
 */
operator fun <T> StoredValue<out T>.getValue(thisRef: Any?, p: KProperty<*>): T = invoke()

operator fun <T> DeferredValue<out T>.getValue(thisRef: Any?, p: KProperty<*>): T = invoke()
