/*
 * Raises whichever thread runs it to priority 10, Java's maximum thread priority.
 */
package unnamed

open class PriorityBoostRunnable : Runnable {

    override fun run() {
        val currentThread = Thread.currentThread()
        currentThread.priority = 10
    }
}
