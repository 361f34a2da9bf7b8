package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.view.TrailerActivity

/**
 * The detail screen's videos row (item_video): each video (a YouTube link) with its thumbnail and
 * name; a click plays it in the trailer screen.
 */
class VideoAdapter(private val videos: List<LinkPlay>) : RecyclerView.Adapter<VideoAdapter.VideoViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        return VideoViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false))
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val item = videos[position]
        // The video id is found in the link the way the trailer screen finds it.
        val id = item.linkOriginal.findGroup("\\W([\\w-]{9,})(\\W|$)", 1, "")
        holder.thumbView.loadImage("https://img.youtube.com/vi/$id/mqdefault.jpg", R.drawable.image_error, R.drawable.image_error)
        holder.nameView.text = item.label

        holder.rootView.setOnClickListener {
            TrailerActivity.start(holder.rootView.context, item.linkOriginal)
        }
    }

    override fun getItemCount(): Int = videos.size

    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootView: View = itemView.findViewById(R.id.root)
        val thumbView: ImageView = itemView.findViewById(R.id.thumb)
        val nameView: TextView = itemView.findViewById(R.id.name)
    }
}
