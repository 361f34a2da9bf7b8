package unnamed

/**
 * A row of a sectioned category grid: either a header with its title, or a category [item].
 */
class AnimeItem(val isHeader: Boolean, val header: String, val item: AnimeLink?) {

    /**
     * Item rows take the link's title as their header; header rows have a null item.
     */
    constructor(item: AnimeLink) : this(false, item.title, item)

    constructor(isHeader: Boolean, header: String) : this(isHeader, header, null)
}
