package unnamed

/** Posted on the event bus when the user searches [query]; every source's result page searches it. */
class SearchQueryEvent(val query: String)

/**
 * Another name for the same class, so both names post one event type.
 */
typealias SearchKeywordEvent = SearchQueryEvent
