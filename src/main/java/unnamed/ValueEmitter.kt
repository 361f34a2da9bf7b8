/*
 * Declares a suspending sink that accepts one value per emit call.
 */
package unnamed

interface ValueEmitter<T> {
    suspend fun emit(value: T)
}
