/*
 * Runs a search screen in which typed text is trimmed and posted as a SearchKeywordEvent through
 * EventDispatcher, while a tabbed ViewPager shows one result page per source in AppConfig.sources.
 * Saved keywords come from AnimeDatabase and are listed while no results are shown; tapping one
 * fills the input and searches. Typing, the keyboard search action, a keyword tap and a source
 * change all go through search(), which reveals tabs and pager and hides the keyword list.
 * onCreate wires the toolbar, input, pager, keyword list and banner in that order.
 */
package xyz.dalmeno.gomovies.view

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.activity_search.*

import unnamed.AdsManager
import unnamed.AnimeDatabase
import unnamed.EventDispatcher
import unnamed.KeyboardUtils
import unnamed.MovieDbSearchFragment
import unnamed.SearchKeywordEvent
import unnamed.SearchResultFragment

import xyz.dalmeno.gomovies.R
import xyz.dalmeno.gomovies.ads.BannerWrapper
import xyz.dalmeno.gomovies.ads.OfferRemoveAds
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.utils.AppConfig

class SearchActivity : BaseActivity(), SearchResultFragment.BadgeListener {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(xyz.gl.topflix.R.layout.activity_search)
    initToolbar()
    initSearch()
    initPager()
    initKeywords()
    initBanner()
  }

  override fun onDestroy() {
    super.onDestroy()
  }

  /**
   * Stores the unfinished query as a keyword when the screen is left, even if no explicit search
   * action was taken.
   */
  override fun onPause() {
    val keyword = inputSearch.text.toString().trim()
    if (keyword.isNotEmpty()) {
      saveKeyword(keyword)
    }
    super.onPause()
  }

  private fun initBanner() {
    // The banner loads only when all three flags agree; otherwise it is set to GONE so it takes no
    // layout space.
    if (AppConfig.isBannerAtSettingsEnabled && AdsManager.isAdsEnabled() && !AdsManager.isAdsRemoved()) {
      banner.setBannerCode(AppConfig.randomBannerCode)
      banner.setSize(BannerWrapper.BannerSize.SMALL)
      banner.setOfferRemoveAds(OfferRemoveAds.SMALL_BANNER)
      banner.load()
    } else {
      banner.visibility = View.GONE
    }
  }

  /**
   * Reloads the list from the database each time, so calling it again after clearing the input
   * shows keywords saved during this visit.
   */
  private fun initKeywords() {
    val keywords: MutableList<String> = AnimeDatabase.getInstance(this)
      .getKeywords()
      .toMutableList()
    val adapter = KeywordAdapter(this, keywords)
    adapter.setListener { keyword ->
      inputSearch.setText(keyword)
      search()
    }
    keywordsView.adapter = adapter
    keywordsView.layoutManager = LinearLayoutManager(this)
    keywordsView.visibility = View.VISIBLE
  }

  /**
   * Works on a mutable copy of the stored keywords, so a removal updates both this list and the
   * database row.
   */
  inner class KeywordAdapter(
    private val context: Context,
    private val keywords: MutableList<String>
  ) : RecyclerView.Adapter<KeywordAdapter.KeywordViewHolder>() {

    private var listener: ((String) -> Unit)? = null

    fun setListener(listener: (String) -> Unit) {
      this.listener = listener
    }

    override fun onCreateViewHolder(
      parent: ViewGroup,
      viewType: Int
    ): KeywordViewHolder {
      val view = LayoutInflater.from(parent.context)
        .inflate(xyz.gl.topflix.R.layout.item_keyword, parent, false)
      return KeywordViewHolder(view)
    }

    override fun onBindViewHolder(
      holder: KeywordViewHolder,
      position: Int
    ) {
      val keyword = keywords[position]
      holder.keywordText.text = keyword
      // The click handler captures the keyword string rather than the position, so remove() drops
      // the first equal entry, and notifyDataSetChanged rebinds every row.
      holder.removeButton.setOnClickListener {
        keywords.remove(keyword)
        AnimeDatabase.getInstance(context).deleteKeyword(keyword)
        this.notifyDataSetChanged()
      }
      holder.root.setOnClickListener {
        // If setListener was never called, tapping a row does nothing.
        listener?.invoke(keyword)
      }
    }

    override fun getItemCount(): Int {
      return keywords.size
    }

    inner class KeywordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      val root: RelativeLayout = itemView.findViewById(R.id.root)
      val removeButton: ImageButton = itemView.findViewById(R.id.removeKeyword)
      val keywordText: TextView = itemView.findViewById(R.id.keyword)
    }
  }

  private fun initSearch() {
    inputSearch.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        search()
        saveKeyword(inputSearch.text.toString().trim())
        // Returning true consumes the search action; other editor actions return false and fall
        // through to default handling.
        return@setOnEditorActionListener true
      }
      return@setOnEditorActionListener false
    }
    inputSearch.addTextChangedListener(object : TextWatcher {
      override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
      ) {
        if (s != null) {
          // Search automatically once at least three characters are typed
          if (s.length >= 3) {
            // The length is checked before trimming while search() trims, so typing "abcd" posts
            // events for "abc" and then "abcd", and "  a" (length 3) searches for "a".
            search()
          }
        }
      }

      override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int
      ) {
      }

      override fun afterTextChanged(s: Editable) {
      }
    })
    // Clearing hides results and rebuilds the keyword list, which search() had set to GONE.
    clearSearch.setOnClickListener {
      inputSearch.text.clear()
      hideResults()
      initKeywords()
      KeyboardUtils.hideKeyboard(this)
    }
    selectSourceSearch.setOnClickListener {
      // After a source is chosen, the pager is rebuilt with a fresh adapter and the current
      // keyword is posted again.
      showSourceSearchDialog {
        initPager()
        search()
      }
    }
    inputSearch.requestFocus()
  }


  private fun initPager() {
    val fm = supportFragmentManager
    val adapter = PagerAdapter(fm)
    viewpager.adapter = adapter
    // Setting the limit to the page count keeps all source pages alive when they are off screen.
    viewpager.offscreenPageLimit = adapter.count
    // The last selected source is used as the index of the opening page.
    viewpager.currentItem = AppConfig.lastSourceSelected
    tabs.setupWithViewPager(viewpager)
  }

  private fun initToolbar() {
    toolbar.setNavigationIcon(xyz.gl.topflix.R.drawable.ic_arrow_back_black_24dp)
    toolbar.setNavigationOnClickListener {
      onBackPressed()
    }
  }

  /**
   * Reads the source list once at construction; returning POSITION_NONE makes a data-set change
   * recreate every page instead of reusing it.
   */
  class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    private var sources: List<AnimeSource> = AppConfig.sources

    override fun getCount(): Int {
      return sources.size
    }

    override fun getItem(position: Int): Fragment {
      // THEMOVIEDB gets its own fragment; any other source gets a SearchResultFragment given its
      // pager position, the same index setBadge and removeBadge receive.
      return when (sources[position]) {
        AnimeSource.THEMOVIEDB -> MovieDbSearchFragment()

        else -> {
          SearchResultFragment.newInstance(
            sources[position],
            position
          )
        }
      }
    }
    override fun getPageTitle(position: Int): CharSequence {
      return sources[position].animeSourceCode
    }

    override fun getItemPosition(`object`: Any): Int {
      return POSITION_NONE
    }
  }

  private fun search() {
    val keyword = inputSearch.text.toString().trim()
    // A blank or whitespace-only input does nothing, leaving the keyword list visible.
    if (keyword.isNotEmpty()) {
      showResults()
      EventDispatcher.getDefault().post(SearchKeywordEvent(keyword))
      keywordsView.visibility = View.GONE
    }
  }

  private fun hideResults() {
    tabs.visibility = View.GONE
    viewpager.visibility = View.GONE
  }

  private fun showResults() {
    // With a single source, only the pager is shown and the tab strip stays hidden.
    tabs.visibility =
      if (AppConfig.sources.size > 1) View.VISIBLE else View.GONE
    viewpager.visibility = View.VISIBLE
  }

  private fun saveKeyword(keyword: String) {
    AnimeDatabase.getInstance(this).saveKeyword(keyword)
  }

  override fun setBadge(
    position: Int,
    number: Int
  ) {
    // A position with no tab yields null, so the badge call is skipped rather than failing.
    tabs.getTabAt(position)
      ?.orCreateBadge
      ?.apply {
        isVisible = true
        this.number = number
      }
  }

  override fun removeBadge(position: Int) {
    tabs.getTabAt(position)
      ?.removeBadge()
  }
}
