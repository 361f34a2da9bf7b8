/*
 * Shows a dialog where the user picks a subtitle for a movie or episode, changes the subtitle
 * language, or turns subtitles off. onViewCreated wires the buttons, binds the adapter to the
 * shared subtitles list and starts a load. SubtitleLoader then calls onResults once for each
 * source, and each call appends to that list. Changing the language clears the list and loads
 * again. Picking an item stores it in SubtitleManager and saves the language before dismissing.
 * The subscription is disposed in onDestroyView, so no results arrive after the view is gone.
 */
package xyz.dalmeno.gomovies.opensubtitle.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import unnamed.CompositeDisposable
import unnamed.ResultListener
import unnamed.ServerItem
import unnamed.SubtitleAdapter
import unnamed.SubtitlePrefs
import unnamed.SubtitleSettingsDialogFragment
import unnamed.setWidthPercent
import xyz.dalmeno.gomovies.R
import xyz.dalmeno.gomovies.opensubtitle.SubtitleLoader
import xyz.dalmeno.gomovies.opensubtitle.SubtitleManager

class ChooseSubtitleDialogFragment : DialogFragment(), ResultListener {

  /**
   * Read once from the arguments set by newInstance; null if the fragment was created without
   * them.
   */
  private val imdbId: String? by lazy {
    arguments?.getString(
      EXTRA_IMDB_ID
    )
  }
  private val isTv: Boolean? by lazy { arguments?.getBoolean(EXTRA_IS_TV, false) }
  private val season: String? by lazy {
    arguments?.getString(
      EXTRA_SEASON,
      ""
    )
  }
  private val episode: String? by lazy {
    arguments?.getString(
      EXTRA_EPISODE,
      ""
    )
  }

  /**
   * Starts from the saved preference but is written back only when a subtitle is picked. Changing
   * the language and then dismissing leaves the preference as it was.
   */
  private var curLanguage = SubtitlePrefs.subLanguage
  private val subtitles = arrayListOf<ServerItem>()
  /**
   * The adapter wraps the same list instance as subtitles, so adding to or clearing that list
   * shows up after notifyDataSetChanged.
   */
  private val subtitleAdapter: SubtitleAdapter by lazy {
    SubtitleAdapter(requireContext(), subtitles).apply {
      this.setOnSubtitleClickListener {
        SubtitleManager.getInstance(requireContext().applicationContext).setSelectedSubtitle(it)
        SubtitlePrefs.subLanguage = curLanguage
        // Setting the button to false does not run the branch of its listener that clears the
        // selection, which acts only when the button becomes checked.
        requireView().findViewById<RadioButton>(R.id.offSubtitle).isChecked = false
        dismiss()
      }
    }

  }
  private var subscription: CompositeDisposable? = null

  override fun onResults(subtitles: List<ServerItem>) {
    // Appends rather than replaces, because each source delivers its own separate list.
    this.subtitles.addAll(subtitles)
    subtitleAdapter.notifyDataSetChanged()

  }


  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    setWidthPercent(95)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(xyz.gl.topflix.R.layout.dialog_choose_subtitle, container, false)
  }


  /**
   * Disposed before the view goes away, so a late onResults cannot touch an adapter whose view is
   * gone.
   */
  override fun onDestroyView() {
    subscription?.dispose()
    super.onDestroyView()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    requireView().findViewById<ImageButton>(R.id.subSettings).setOnClickListener {
      showSubtitleSettings()
    }

    requireView().findViewById<ImageButton>(R.id.dismissDialog).setOnClickListener {
      dismiss()
    }


    requireView().findViewById<RadioButton>(R.id.offSubtitle).run {
      // The checked state is set before the listener is attached, so the initial state does not
      // clear the selection and dismiss the dialog.
      isChecked = !hasSelectedSubtitle()
      setOnCheckedChangeListener { _, isChecked ->
        //clear current selected
        if (isChecked) {
          SubtitleManager.getInstance(requireContext()).setSelectedSubtitle(null)
          subtitleAdapter.clearSelection()
          dismiss()
        }
      }
    }


    requireView().findViewById<RecyclerView>(R.id.listLanguage).adapter = subtitleAdapter
    requireView().findViewById<RecyclerView>(R.id.listLanguage).layoutManager =
      LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

    setupLanguageView()
    loadSubtitles()
  }

  private fun setupLanguageView() {
    requireView().findViewById<TextView>(R.id.chooseLanguage).run {
      text = curLanguage.displayName()
      setOnClickListener {
        showLanguageDialog()
      }
    }
  }

  private fun showSubtitleSettings() {
    SubtitleSettingsDialogFragment().also {
      it.show(childFragmentManager, "subtitle_settings")
    }

  }


  private fun hasSelectedSubtitle(): Boolean {
    // Both conditions must hold: the preference enables subtitles and a subtitle is actually
    // selected.
    return SubtitlePrefs.isSubtitleEnabled
      && SubtitleManager.getInstance(requireContext()).getSelectedSubtitle() != null
  }

  private fun loadSubtitles() {
    // Disposes the previous load, so results for an old language cannot append to the list that
    // was just cleared.
    subscription?.dispose()
    subscription = SubtitleLoader.load(
        imdbId!!,
        season!!,
        episode!!,
        curLanguage,
        this@ChooseSubtitleDialogFragment
      )
  }

  private fun showLanguageDialog() {
    requireContext()
      .showSubtitleLanguageDialog(curLanguage) {
        curLanguage = it
        // The list is cleared before the reload starts, so only results for the new language are
        // shown.
        subtitles.clear()
        subtitleAdapter.notifyDataSetChanged()
        setupLanguageView()
        loadSubtitles()
      }
  }


  companion object {
    private const val EXTRA_IMDB_ID = "imdb_id"
    private const val EXTRA_IS_TV = "is_tv"
    private const val EXTRA_SEASON = "season"
    private const val EXTRA_EPISODE = "episode"

    /**
     * For movies, season and episode keep their empty defaults, and an empty season makes
     * SubtitleLoader query its second source too.
     */
    fun newInstance(
      imdbId: String,
      isTV: Boolean,
      season: String = "",
      episode: String = ""
    ): DialogFragment {
      return ChooseSubtitleDialogFragment().apply {
        this.arguments = Bundle().apply {
          this.putString(EXTRA_IMDB_ID, imdbId)
          this.putBoolean(EXTRA_IS_TV, isTV)
          this.putString(EXTRA_SEASON, season)
          this.putString(EXTRA_EPISODE, episode)
        }
      }
    }
  }
}
