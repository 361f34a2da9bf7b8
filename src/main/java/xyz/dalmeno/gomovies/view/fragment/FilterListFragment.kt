/*
 * Shows a grid of category sections for one anime source, taken first from a cache and refreshed
 * from the source's loader. onCreate reads the source argument, builds the loader and fills
 * categorySections from the cache, keyed by class name plus source name. onViewCreated sets up the
 * list and calls loadData when shouldReload allows. A successful load replaces the sections,
 * refreshes the adapter, writes the cache and updates the empty view. Tapping a section that is
 * not a header opens its category screen, sometimes after an ad.
 */
package xyz.dalmeno.gomovies.view.fragment

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.fragment_filter_list.*
import unnamed.AdManager
import unnamed.AndroidSchedulers
import unnamed.AnimeItem
import unnamed.CacheHelper
import unnamed.CategoryAdapter
import unnamed.CompositeDisposable
import unnamed.LayoutFragment
import unnamed.Logger
import unnamed.Schedulers
import unnamed.getChecked
import unnamed.isMatch
import unnamed.isVip
import xyz.dalmeno.gomovies.R
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.utils.AppConfig
import xyz.dalmeno.gomovies.view.AnimeByCategoryActivity
import xyz.dalmeno.gomovies.view.widget.MovieGridLayoutManager

class FilterListFragment : LayoutFragment() {
  private var TAG = javaClass.simpleName

  private lateinit var disposables: CompositeDisposable
  private lateinit var loader: Loader
  private lateinit var animeSource: AnimeSource

  private val categorySections = ArrayList<AnimeItem>()

  override fun getLayoutId(): Int {
    return R.layout.fragment_filter_list
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The cast fails if the argument that newInstance sets is absent.
    animeSource = arguments?.getSerializable("anime_source") as AnimeSource
    loader = Loader.createLoader(requireContext().applicationContext, animeSource)
    // Adding the source name gives each source its own cache key, so sources never share cached
    // sections.
    TAG += animeSource.name

    val cachedSections = CacheHelper.load(TAG, ArrayList<AnimeItem>())
    categorySections.addAll(cachedSections)
  }

  override fun onDestroyView() {
    disposables.dispose()
    super.onDestroyView()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Each view needs a new container because onDestroyView disposes the old one, and a disposed
    // container cannot take new work.
    disposables = CompositeDisposable()
    updateEmptyState()
    setupList()
    if (shouldReload()) {
      loadData()
    }
  }

  private fun updateEmptyState() {
    noContent.visibility = if (categorySections.isEmpty()) View.VISIBLE else View.GONE
  }

  private fun setupList() {
    list.layoutManager = MovieGridLayoutManager(requireContext(), resources.getInteger(R.integer.number_column_category))
    list.addItemDecoration(object : RecyclerView.ItemDecoration() {
      override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val spacing = resources.getDimensionPixelOffset(R.dimen.item_category_grid_space)
        // Half the spacing on each side adds up to the full gap between neighbouring cells: with
        // 16 px, each side gets 8 and columns sit 16 apart.
        outRect.left = spacing / 2
        outRect.right = spacing / 2
        outRect.bottom = spacing
      }
    })

    val adapter = CategoryAdapter(R.layout.item_category, R.layout.item_header_category, categorySections)
    adapter.setOnItemClickListener { _, _, position ->
      val categorySection = categorySections[position]
      // Header rows only label groups, so a tap on one does nothing.
      if (categorySection.isHeader) {
        return@setOnItemClickListener
      }
      if (AppConfig.isShowAdsClickCategory && getChecked() && isMatch() && !isVip()) {
        // The category opens through the Runnable passed to show, not right away.
        AdManager[requireContext()].show(AppConfig.timeLimitActionAds, Runnable { openCategory(categorySection) })
      } else {
        openCategory(categorySection)
      }
    }
    list.adapter = adapter
  }

  private fun openCategory(categorySection: AnimeItem) {
    AnimeByCategoryActivity.start(requireContext(), categorySection.item!!)
  }

  private fun shouldReload(): Boolean {
    return if (categorySections.isNotEmpty()) {
      // 60 * 60 * 1000 ms is one hour. With sections already cached, this check alone decides the
      // reload; an empty list always reloads.
      CacheHelper.isFresh(TAG, 60 * 60 * 1000L)
    } else {
      true
    }
  }

  private fun loadData() {
    // take(7) limits emissions, not items. Each emitted list replaces the sections shown, so the
    // last of at most seven stays on screen.
    disposables.add(loader.getGenres()
        .take(7)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          showSections(it)
        }, {
          Logger.log(Exception(it))
        }))
  }

  private fun showSections(sections: List<AnimeItem>) {
    // Clearing first makes each result a full replacement. The adapter holds this same list, so
    // notifying it is enough.
    categorySections.clear()
    categorySections.addAll(sections)
    list.adapter?.notifyDataSetChanged()
    CacheHelper.save(TAG, categorySections)
    updateEmptyState()
  }

  companion object {
    fun newInstance(animeSource: AnimeSource) = FilterListFragment().apply {
      arguments = Bundle().apply {
        putSerializable("anime_source", animeSource)
      }
    }
  }
}
