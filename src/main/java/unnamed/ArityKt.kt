package unnamed

/**
 * Arity is the number of entries in parameterTypes and nothing else.
 */
fun FunctionCaller<*>.arityOf(): Int = parameterTypes.size
