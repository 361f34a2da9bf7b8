package unnamed

/** The Loader base under the name some loaders extend it by. */
typealias AnimeSourceBase = xyz.dalmeno.gomovies.api.Loader
