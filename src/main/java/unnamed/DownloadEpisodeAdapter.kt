/*
 * Shows a list of LinkPlay download options in a RecyclerView, one row per option with a title
 * made of quality and label, a size in MB and a menu button. ListAdapter diffs list updates with
 * LinkPlayDiffCallback. onCreateViewHolder inflates the row and onBindViewHolder fills it and
 * wires the button to a popup menu. Choosing the download entry in that menu passes the row's
 * LinkPlay to the listener, set through setListener or the field.
 */
package unnamed

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.R.id
import xyz.dalmeno.gomovies.model.LinkPlay

class DownloadEpisodeAdapter : ListAdapter<LinkPlay, DownloadEpisodeAdapter.EpisodeViewHolder>(
        LinkPlayDiffCallback()
) {
    companion object {
        /**
         * A new PopupMenu is built on each click, anchored to the row's own menu button.
         */
        private fun showDownloadMenu(holder: EpisodeViewHolder, adapter: DownloadEpisodeAdapter, linkPlay: LinkPlay, it: View) {
            PopupMenu(holder.menuButton.context, holder.menuButton).apply {
                inflate(R.menu.popup_menu_download)
                setOnMenuItemClickListener { item -> onDownloadMenuItemClick(adapter, linkPlay, item) }
                show()
            }
        }

        /**
         * Only the download id reaches the listener, and nothing happens while the listener is
         * null; true is returned for every item, so any click counts as handled.
         */
        private fun onDownloadMenuItemClick(adapter: DownloadEpisodeAdapter, linkPlay: LinkPlay, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.download -> adapter.listener?.onDownloadChosen(linkPlay)
            }
            return true
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_download_episode, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val item = getItem(position)
        holder.titleView.text = "${item.quality} - ${item.label}"
        holder.sizeView.text = "${item.fileSize}MB"
        // A fileSize of 0 hides the button, so such a row shows "0MB" but offers no download.
        holder.menuButton.isVisible = item.fileSize != 0
        // The click listener is replaced on every bind, so a recycled holder acts on the item
        // bound to it last.
        holder.menuButton.setOnClickListener {
            showDownloadMenu(holder, this, item, it)
        }
    }

    @JvmField
    var listener: PermissionListener? = null


    class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(id.title)
        val sizeView: TextView = itemView.findViewById(id.size)
        val menuButton: ImageButton = itemView.findViewById(id.menu)
    }

    fun setListener(onChoseDownloadItemListener: PermissionListener) {
        listener = onChoseDownloadItemListener
    }
}
