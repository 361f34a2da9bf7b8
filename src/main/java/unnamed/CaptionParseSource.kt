/*
 * On subscription, parses the whole SRT file and emits the caption list once, then completes.
 */
package unnamed

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.File

/** Emits the captions of a downloaded SRT subtitle file. */
class CaptionParseSource(private val file: File) : ObservableOnSubscribe<@JvmSuppressWildcards List<Subtitle>> {
    override fun subscribe(emitter: ObservableEmitter<List<Subtitle>>) {
        // use closes the stream even when parsing throws.
        val captions = file.inputStream().use { SubtitleParser().parseSrt(it, null) }
        emitter.onNext(captions)
        emitter.onComplete()
    }
}
