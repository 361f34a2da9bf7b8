package unnamed

/**
 * A single callback that receives each event.
 */
interface Handler : kotlinx.coroutines.o {
    fun handle(event: Event)
}
