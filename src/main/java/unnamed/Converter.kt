package unnamed

/**
 * Declares no members of its own; it only adds the P and Q type parameters.
 */
interface Converter<P, Q> : ConverterBase {

}
