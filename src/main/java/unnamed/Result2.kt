package unnamed

/**
 * Only Success reports isSucceeded true; Idle and Failure both report false.
 */
sealed class Result2(val isSucceeded: Boolean) {
    object Idle : Result2(false)
    object Success : Result2(true)
    class Failure(val error: String) : Result2(false)
}
