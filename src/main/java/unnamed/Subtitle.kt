package unnamed

/** One caption of a subtitle file: its [text], shown from [startTime] to [endTime] (milliseconds). */
class Subtitle(content: String, from: Long, to: Long) {
    @JvmField
    val text: String = content

    @JvmField
    val startTime: Long = from

    @JvmField
    val endTime: Long = to

    override fun toString() = "Subtitle($startTime-$endTime: $text)"
}
