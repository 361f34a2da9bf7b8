package unnamed

/**
 * Same as buffered: delegates straight to toBuffered on the argument.
 */
fun buffer(buffer: Bufferable): Bufferable {
    return buffered(buffer)
}

fun buffered(source: Bufferable): Bufferable {
    return source.toBuffered()
}
