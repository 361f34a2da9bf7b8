/*
 * Loads the list of subtitle languages from a JSON asset on the io scheduler, then shows a
 * single-choice dialog on the main thread. The callback runs only when the user confirms with OK
 * and the chosen language's display name differs from the current one. showLanguageDialog is the
 * same flow, called with the context passed as an argument.
 */
package xyz.dalmeno.gomovies.opensubtitle.ui

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import unnamed.AndroidSchedulers
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.Schedulers
import unnamed.SubLanguage
import unnamed.listItemsSingleChoice
import xyz.gl.topflix.R

fun Context.showSubtitleLanguageDialog(
  curSubLanguage: SubLanguage,
  onItemSubtitleLanguageSelected: (SubLanguage) -> Unit
) {
  Observable.create<List<SubLanguage>> { emitter ->
    loadLanguagesFromAssets(this, emitter)
  }.subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe({
      showLanguageList(this, it, curSubLanguage, onItemSubtitleLanguageSelected)
    }, {
      // If reading or parsing the asset fails, the error is only printed and no dialog appears.
      it.printStackTrace()
    })
}

/** The language chooser, as the settings screen opens it. */
fun showLanguageDialog(
  context: Context,
  curSubLanguage: SubLanguage,
  onItemSubtitleLanguageSelected: (SubLanguage) -> Unit
) = context.showSubtitleLanguageDialog(curSubLanguage, onItemSubtitleLanguageSelected)

private fun loadLanguagesFromAssets(context: Context, emitter: ObservableEmitter<List<SubLanguage>>) {
  // The whole asset is read into memory and parsed in one step, using the type token so Gson
  // builds a List of SubLanguage.
  val input = context.assets.open("countries.languages.json")
  val json = input.bufferedReader().use { it.readText() }
  emitter.onNext(Gson().fromJson(json, LanguageListType().type))
  emitter.onComplete()

}

private fun showLanguageList(
  context: Context,
  list: List<SubLanguage>,
  curSubLanguage: SubLanguage,
  onItemSubtitleLanguageSelected: (SubLanguage) -> Unit
) {
  val items = list.mapTo(ArrayList(list.size)) { it.displayName() }
  // Gives -1 when the current language's display name is not in the list.
  val initialSelection = items.indexOf(curSubLanguage.displayName())
  MaterialDialog(context).apply {
    title(R.string.select_subtitle_languages)
    listItemsSingleChoice(
      items = items,
      initialSelection = initialSelection,
      waitForPositiveButton = true
    ) { _, index, text ->
      if (text != curSubLanguage.displayName()) {
        onItemSubtitleLanguageSelected.invoke(list[index])
      }
    }
    positiveButton(R.string.ok)
    negativeButton(R.string.cancel)
  }.show()
}
