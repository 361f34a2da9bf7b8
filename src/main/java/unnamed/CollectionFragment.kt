/*
 * Shows the saved movie collections as a single-column list with load-more, refresh and paging all
 * turned off. The observable from createObservable reads every collection from AnimeDatabase,
 * emits them as one list and completes. transformData passes that list through unchanged to a
 * ListAdapter, whose diff callback matches rows by id. Tapping a row opens CollectionActivity for
 * that collection.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.view.BaseListMovieFragment
import xyz.dalmeno.gomovies.view.CollectionActivity
import xyz.dalmeno.gomovies.view.widget.CardviewRatio

class CollectionFragment : BaseListMovieFragment<MovieCollection>() {

    override fun isLoadMoreEnabled(): Boolean = false

    override fun isRefreshEnabled(): Boolean = false

    override fun isPagingEnabled(): Boolean = false

    override fun transformData(data: MutableList<MovieCollection>): List<MovieCollection> = data

    override fun onItemsLoaded(items: List<MovieCollection>) {

    }

    override fun createObservable(): Observable<MutableList<MovieCollection>> {
        // The database read runs only when the observable is subscribed, on the subscribing
        // thread.
        return Observable.create { emitter ->
            loadCollection(this, emitter)
            return@create
        }
    }

    class MovieDiffCallback : DiffUtil.ItemCallback<MovieCollection>() {

        /**
         * Identity is by id alone, so a collection whose other fields changed keeps its row and is
         * rebound rather than removed and reinserted.
         */
        override fun areItemsTheSame(oldItem: MovieCollection, newItem: MovieCollection): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: MovieCollection, newItem: MovieCollection): Boolean {
            return oldItem == newItem
        }
    }

    override fun createAdapter(): ListAdapter<MovieCollection, *> {
        return CollectionAdapter()
    }

    override fun getEmptyMessage(): String = getString(R.string.text_no_content_saved_collection)

    override fun getEmptyIcon(): Int = R.drawable.baseline_post_add_24

    inner class CollectionAdapter() : ListAdapter<MovieCollection, CollectionAdapter.CollectionViewHolder>(MovieDiffCallback()) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_collection, parent, false)
            return CollectionViewHolder(view)
        }

        override fun onBindViewHolder(holder: CollectionViewHolder, position: Int) {
            val movieCollection = getItem(position);
            holder.poster.loadImage(movieCollection.poster)
            holder.title.setText(movieCollection.name)

            // The listener captures this position's item, so it is set again on every bind to keep
            // recycled views opening the right collection.
            holder.root.setOnClickListener(View.OnClickListener {
                CollectionActivity.start(holder.root.context, movieCollection)
            })

        }

        inner class CollectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val root: View = itemView.findViewById<CardviewRatio>(xyz.dalmeno.gomovies.R.id.root)
            val poster: ImageView = itemView.findViewById(xyz.dalmeno.gomovies.R.id.poster)
            val title: TextView = itemView.findViewById(xyz.dalmeno.gomovies.R.id.title)
        }

    }

    override fun getColumnCount(): Int {
        return 1
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Reloads on every resume, so collections saved or removed on another screen show up when the
     * user returns.
     */
    override fun onResume() {
        super.onResume()
        reloadData()
    }

    companion object {

        /**
         * Sends the whole list in one onNext and then completes. requireContext throws if the
         * fragment is no longer attached when the subscription runs.
         */
        fun loadCollection(fragment: CollectionFragment, emitter: ObservableEmitter<MutableList<MovieCollection>>) {
            emitter.onNext(AnimeDatabase.Companion.getInstance(fragment.requireContext()).getCollections())
            emitter.onComplete()
        }
    }

}
