package unnamed

/** The films among the app's source's newest titles (see [AnimeListFragment]). */
class AnimeMovieFragment : AnimeListFragment() {

    /**
     * Keeps only titles with isSingleAnime set; their order is kept.
     */
    override fun transformData(data: MutableList<Anime>): MutableList<Anime> =
        data.filter { it.isSingleAnime }.toMutableList()
}
