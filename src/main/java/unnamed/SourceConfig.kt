package unnamed

public interface SourceConfig : JavaAnnotationArgument {
    /**
     * Both getters may return null, so callers must handle absence.
     */
    public fun getDispatcher(): Name?
    public fun getConfig(): ClassId?
}
