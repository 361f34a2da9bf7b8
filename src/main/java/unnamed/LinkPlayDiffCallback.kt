package unnamed

import androidx.recyclerview.widget.DiffUtil
import xyz.dalmeno.gomovies.model.LinkPlay

/** Two rows show the same link when they have the same address; a changed size or label rebinds it. */
class LinkPlayDiffCallback : DiffUtil.ItemCallback<LinkPlay>() {
    override fun areItemsTheSame(oldItem: LinkPlay, newItem: LinkPlay) =
        oldItem.linkOriginal == newItem.linkOriginal

    /**
     * Any difference under LinkPlay's equals rebinds the row in place. A changed linkOriginal
     * instead counts as a new row.
     */
    override fun areContentsTheSame(oldItem: LinkPlay, newItem: LinkPlay) = oldItem == newItem
}
