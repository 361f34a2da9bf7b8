package unnamed

class StackFrameLocator {
    /**
     * A new Exception captures the current stack for the lookup.
     */
    fun callerFrameOne(): StackTraceElement? {
        return StackFrames.find(Exception(), FirstCaller::class.java.simpleName)
    }

    fun callerFrameTwo(): StackTraceElement? {
        return StackFrames.find(Exception(), SecondCaller::class.java.simpleName)
    }
}
