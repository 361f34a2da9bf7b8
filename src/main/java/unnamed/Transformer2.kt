package unnamed

/**
 * Transforms a [TransformInput] into a [TransformOutput].
 */
public fun interface Transformer2 {
    /**
     * The result is nullable, so callers must handle a null output.
     */
    public fun transform(input: TransformInput): TransformOutput?
}
