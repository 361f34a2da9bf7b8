package unnamed

/** The film database's popular films, page by page: the "movie" page. */
typealias MovieFragment = MovieInfoFragment
