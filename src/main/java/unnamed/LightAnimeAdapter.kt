/*
 * Binds a fixed list of Anime to rows inflated from a layout the caller chooses. That layout must
 * contain views with the ids root, thumb and title. Each bind loads the thumbnail, showing
 * image_error both while it loads and if it fails, and then sets the title. Tapping the row opens
 * the detail screen and passes the thumbnail view along.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.view.DetailAnimeActivity

/**
 * A plain row of titles (poster and title) in the [layout] given, e.g. item_anime_light; a click
 * opens the title's detail screen.
 */
class LightAnimeAdapter(
    private val context: Context,
    private val animes: List<Anime>,
    private val layout: Int
) : RecyclerView.Adapter<LightAnimeAdapter.LightAnimeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LightAnimeViewHolder {
        return LightAnimeViewHolder(LayoutInflater.from(context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: LightAnimeViewHolder, position: Int) {
        val item = animes[position]
        ImageUtils.loadImage(holder.thumbView, item.thumb, R.drawable.image_error, R.drawable.image_error)
        holder.titleView.text = item.title

        holder.rootView.setOnClickListener {
            // The row's context is cast to Activity, so the list must be inflated under an
            // Activity context or a click throws ClassCastException.
            DetailAnimeActivity.start(holder.rootView.context as Activity, item, holder.thumbView)
        }
    }

    override fun getItemCount(): Int = animes.size

    /**
     * Looks up the three views once per holder, so binding runs no findViewById.
     */
    inner class LightAnimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootView: View = itemView.findViewById(R.id.root)
        val thumbView: ImageView = itemView.findViewById(R.id.thumb)
        val titleView: TextView = itemView.findViewById(R.id.title)
    }
}
