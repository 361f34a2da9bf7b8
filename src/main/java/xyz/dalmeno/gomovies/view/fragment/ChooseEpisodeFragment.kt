/*
 * Lets the user pick an episode of the anime passed in the fragment arguments, shown as a
 * horizontal season selector above a grid of that season's episodes. `showEpisodes` chooses the
 * starting season from the last watched episode in `AnimeDatabase`. The episode grid is rebuilt
 * only from the `SeasonAdapter` change callback. Episode taps go to the host if it implements
 * `EpisodeSelectListener`. Between `onAttach` and `onDetach` the fragment is registered on the
 * default `EventBus`, and `CHANGED_CURRENT_EPISODE` re-runs `showEpisodes`. `newInstance` must be
 * used to create it, since `onCreate` requires the "anime" argument.
 */
package xyz.dalmeno.gomovies.view.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.bus.BusEvent
import unnamed.AnimeDatabase
import unnamed.Anime
import unnamed.Episode
import unnamed.EpisodeAdapter
import unnamed.SeasonAdapter
import xyz.dalmeno.gomovies.view.decoration.EpisodeSpaceDecoration

class ChooseEpisodeFragment : BaseFragment() {

  lateinit var anime: Anime
  /**
   * Shared state: `showEpisodes` and the season callback write it, and `getEpisodesForSeason`
   * reads it.
   */
  var season: Int = 1
  /**
   * Stays null when the host does not implement the interface; episode selections are then
   * dropped.
   */
  var listener: EpisodeSelectListener? = null

  override fun getLayoutId(): Int {
    return R.layout.fragment_choose_episode
  }

  /**
   * Returns the season of the last watched episode, or the first episode's season when no episode
   * matches (0 with no episodes).
   */
  private fun getCurrentSeason(): Int {
    val context = requireContext()
    val episodeId = AnimeDatabase.getInstance(context).getLastEpisode(anime.id)
    // A linear search over all episodes; the first id match wins.
    for (e in anime.episodes) {
      if (e.id == episodeId) {
        return e.season
      }
    }
    return anime.episodes.firstOrNull()?.season ?: 0
  }

  /**
   * Keeps episodes of the current `season` in their original order. It returns an empty list when
   * none match.
   */
  private fun getEpisodesForSeason(): List<Episode> {
    val episodes = arrayListOf<Episode>()
    for (e in anime.episodes) {
      if (e.season == season) {
        episodes.add(e)
      }
    }
    return episodes
  }

  /**
   * Distinct season numbers in order of first appearance; for example, seasons 1,1,2,1 give [1,2].
   */
  private fun getSeasonNumbers(): List<Int> {
    val seasons = arrayListOf<Int>()

    for (e in anime.episodes) {
      if (seasons.indexOf(e.season) == -1) {
        seasons.add(e.season)
      }
    }
    return seasons
  }

  private fun showEpisodes() {
    // The season is reset to the last watched one on every call, so an event discards a season the
    // user picked by hand.
    season = getCurrentSeason()
    val seasons = getSeasonNumbers()
    @Suppress("NAME_SHADOWING")
    val adapter = SeasonAdapter(seasons, season)
    adapter.setOnSeasonChangeListener { seasonNumber ->
      season = seasonNumber
      val episodesView = requireView().findViewById<RecyclerView>(R.id.episodesView)
      val context = requireContext()
      episodesView.adapter = EpisodeAdapter(context, anime.id, getEpisodesForSeason()) { episodeId ->
        listener?.onEpisodeSelected(episodeId)
      }
      episodesView.layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.number_column_episode_player))
      // The old spacing decoration is removed first; otherwise each season switch would stack
      // another decoration and widen the gaps.
      if (episodesView.itemDecorationCount > 0) {
        episodesView.removeItemDecorationAt(0)
      }
      episodesView.addItemDecoration(EpisodeSpaceDecoration(
          resources.getInteger(R.integer.number_column_episode_player),
          resources.getDimensionPixelOffset(R.dimen.item_episode_space_player)))
      episodesView.setHasFixedSize(false)
    }

    /**Populate season list*/
    val seasonsView = requireView().findViewById<RecyclerView>(R.id.seasonsView)
    seasonsView.adapter = adapter
    seasonsView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
    // With zero or one season there is nothing to choose, so the selector is hidden.
    seasonsView.visibility = if (seasons.size <= 1) {
      View.GONE
    } else {
      View.VISIBLE
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Registration happens here rather than in `onViewCreated`, so events still arrive while the
    // view is gone; `onEvent` guards that case.
    EventBus.getDefault().register(this)
    if (context is EpisodeSelectListener) {
      listener = context
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The `!!` throws if the fragment was created without the "anime" argument.
    anime = requireArguments().getParcelable("anime")!!
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onDetach() {
    // This unregisters before detaching, pairing with the registration in `onAttach` so the bus
    // does not hold a detached fragment.
    EventBus.getDefault().unregister(this)
    super.onDetach()
  }

  @Subscribe
  fun onEvent(busEvent: BusEvent) {
    // Only a change of current episode triggers a refresh; other events are ignored.
    // Without a view (on the back stack) there is nothing to refresh: onViewCreated shows them anew.
    if (busEvent == BusEvent.CHANGED_CURRENT_EPISODE && view != null) {
      showEpisodes()
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    showEpisodes()
  }

  interface EpisodeSelectListener {
    fun onEpisodeSelected(episodeId: String)
  }

  companion object {
    /**
     * The anime is stored as a parcelable argument under "anime", the key `onCreate` reads back.
     * Arguments survive fragment recreation.
     */
    fun newInstance(anime: Anime): Fragment {
      val fragment = ChooseEpisodeFragment()
      val bundle = Bundle()
      bundle.putParcelable("anime", anime)
      fragment.arguments = bundle
      return fragment
    }
  }
}
