package unnamed

/** A trailer of a title: its video key on the video site and its name. */
class Trailer(val key: String, val name: String)
