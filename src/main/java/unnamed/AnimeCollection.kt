package unnamed

/** The saved collections are the film database's collections and lists. */
typealias AnimeCollection = MovieCollection
