/*
 * An operation's state: idle, succeeded, or failed with an error message.
 */
package unnamed

sealed class OperationStatus(val isSucceeded: Boolean) {
    object Idle : OperationStatus(false)
    object Success : OperationStatus(true)
    class Failure(val error: String) : OperationStatus(false)
}
