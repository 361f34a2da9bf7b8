package unnamed

/**
 * A row of the downloads list: one download of the system download manager. [title] is the
 * title's folder and [description] the file name (see DefaultDownloader); [total] is -1 while the
 * size is unknown.
 */
data class DownloadItem(
    val id: Long,
    val localUri: String,
    val title: String,
    val description: String,
    val downloaded: Long,
    val total: Long,
    val status: Int
)
