package unnamed

/** A person's profile on the film database, as the cast profile screen shows it. */
data class CastProfile(
    val biography: String,
    val birthday: String,
    /** The database's gender code: 1 female, 2 male, 0 not given. */
    val gender: Int,
    val imdbId: String,
    val knownForDepartment: String,
    val placeOfBirth: String
)
