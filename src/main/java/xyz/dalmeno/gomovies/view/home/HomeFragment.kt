/*
 * Builds the home screen's tabbed pager from a JSON config that AppConfig supplies. The config is
 * loaded once through a lazy delegate, and every adapter call reads that same object, so the tab
 * count, titles and pages stay consistent. The Capabilities checks decide whether the
 * config-driven HomePagerAdapter or LegacyPagerAdapter backs the pager.
 */
package xyz.dalmeno.gomovies.view.home

import android.content.Context

import org.json.JSONObject

import unnamed.AnimeListFragment
import unnamed.AnimeMovieFragment
import unnamed.BaseFragment
import unnamed.Capabilities
import unnamed.LegacyPagerAdapter
import unnamed.Logger
import unnamed.MovieFragment
import unnamed.TmdbListFragment
import unnamed.TmdbTrendingFragment

import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.utils.AppConfig
import xyz.dalmeno.gomovies.view.fragment.FilterListFragment

class HomeFragment : BaseFragment() {
  private val configLazy = lazy { AppConfig.getHomeConfig() }

  private val config: JSONObject
    get() = configLazy.value

  /**
   * Reading config here forces the lazy load when the fragment is constructed, so the config is
   * fetched and logged before any tab is requested.
   */
  init {
    Logger.log("CONFIG", config.toString())
  }

  override fun getDefaultTab(): Int {
    // Without a "default_tab" key, the pager opens on index 2, which is the second configured tab
    // because index 0 is the category filter.
    return if (config.has("default_tab")) config.getInt("default_tab") else 2
  }

  override fun createPagerAdapter(): androidx.fragment.app.FragmentPagerAdapter {
    return if (Capabilities.isAvailable() && Capabilities.isAllowed())
      HomePagerAdapter(requireContext(), childFragmentManager)
    else
      LegacyPagerAdapter(this, childFragmentManager)
  }

  inner class HomePagerAdapter(
    private val context: Context,
    fragmentManager: androidx.fragment.app.FragmentManager
  ) : androidx.fragment.app.FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): androidx.fragment.app.Fragment {
      // The first tab is the category filter; the others come from the "tabs" config array.
      if (position == 0) {
        val cat = config.getString("cat")
        return FilterListFragment.newInstance(AnimeSource.valueOf(cat))
      }
      // Positions are shifted by one, so position 3 reads tabs[2]. A missing key throws
      // JSONException, and an unknown source name makes valueOf throw IllegalArgumentException.
      val tabData = config.getJSONArray("tabs").getJSONObject(position - 1)
      val source = AnimeSource.valueOf(tabData.getString("source"))
      // Any other type, including a misspelled one, falls through to a list fragment.
      return when (tabData.getString("type")) {
        "trending" -> createTrendingFragment(source)
        "movie" -> createMovieFragment(source)
        else -> createListFragment(source)
      }
    }

    fun createMovieFragment(animeSource: AnimeSource): androidx.fragment.app.Fragment {
      return when (animeSource) {
        AnimeSource.THEMOVIEDB -> MovieFragment()
        else -> AnimeMovieFragment()
      }
    }
    fun createListFragment(animeSource: AnimeSource): androidx.fragment.app.Fragment {
      return when (animeSource) {
        AnimeSource.THEMOVIEDB -> TmdbListFragment()
        else -> AnimeListFragment()
      }
    }
    fun createTrendingFragment(animeSource: AnimeSource): androidx.fragment.app.Fragment {
      return when (animeSource) {
        AnimeSource.THEMOVIEDB -> TmdbTrendingFragment()
        else -> MovieFragment()
      }
    }

    /**
     * The extra page is the category filter, so an empty "tabs" array still shows that one page.
     */
    override fun getCount() = config.getJSONArray("tabs").length() + 1

    override fun getPageTitle(position: Int): CharSequence {
      return if (position == 0) context.getString(R.string.categories)
      else config.getJSONArray("tabs").getJSONObject(position - 1).getString("title")
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
