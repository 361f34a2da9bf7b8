package unnamed

import androidx.recyclerview.widget.DiffUtil

/** Titles are the same item when they have the same id on the same source. */
class AnimeDiffCallback : DiffUtil.ItemCallback<Anime>() {

    /**
     * The same id on two sources is two items; the source is part of identity.
     */
    override fun areItemsTheSame(oldItem: Anime, newItem: Anime): Boolean =
        oldItem.id == newItem.id && oldItem.animeSource == newItem.animeSource

    override fun areContentsTheSame(oldItem: Anime, newItem: Anime): Boolean = oldItem == newItem
}
