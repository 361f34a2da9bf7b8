/*
 * Shows a list of episodes as buttons with progress bars, forwarding a click as the episode id and
 * marking the episode stored as last watched for the given anime. The last-watched id and each
 * episode's progress come from the shared database instance.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import xyz.gl.topflix.R

class EpisodeAdapter(
  private val context: Context,
  private val animeId: String,
  private val episodes: List<Episode>,
  private val onClickEpisode: (String) -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>() {
  private val storage = context.let(AnimeDatabase::getInstance)
  /**
   * Read once when the adapter is created.
   */
  private var lastWatchedId: String? = storage.getLastEpisode(animeId)

  fun isLastWatched(episode: String): Boolean {
    // The empty check stops an empty episode id from matching a stored empty id.
    return episode == lastWatchedId && episode.isNotEmpty()
  }

  override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
    val item = episodes[position]
    holder.button.also {
      it.text = item.title
      it.setOnClickListener { onClickEpisode(item.id) }
      val lastWatched = isLastWatched(item.id)
      // Both branches set a background because a recycled holder keeps the previous item's
      // drawable.
      if (lastWatched) {
        it.setBackgroundResource(R.drawable.bg_last_episode)
      } else {
        it.setBackgroundResource(R.drawable.bg_episode_normal)
      }
    }
    holder.progressBar.progress = storage.getEpisodeProgress(item)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
    // Passing false for attachToRoot leaves attaching the row to RecyclerView.
    return LayoutInflater.from(context).inflate(R.layout.item_episode, parent, false)
        .let { EpisodeViewHolder(it) }
  }

  override fun getItemCount(): Int = episodes.size

  inner class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val button: Button = itemView.findViewById(xyz.dalmeno.gomovies.R.id.episode)
    val progressBar: ProgressBar = itemView.findViewById(xyz.dalmeno.gomovies.R.id.progress)
  }
}
