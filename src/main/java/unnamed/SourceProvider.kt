package unnamed

interface SourceProvider {

    /**
     * May be null, so callers must check before use.
     */
    val provider: Scraper?

}
