/*
 * Declares a callback that receives a single Boolean value per call.
 */
package unnamed

interface BooleanConsumer {
    fun accept(value: Boolean)
}
