/*
 * Loads the app's movie collections and shows them as a poster grid that can be tapped, with
 * swipe-to-refresh available until the first success. The collections list and disposables belong
 * to the fragment, not the view. A recreated view therefore shows the kept list at once and loads
 * again only while that list is empty. loadData starts the request, and a success appends the
 * results and calls showList. showList builds the adapter, grid and spacing on the current view
 * and turns off further refreshes.
 */
package xyz.dalmeno.gomovies.view.fragment.tmdb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.fragment_collections.*
import unnamed.AndroidSchedulers
import unnamed.CollectionApi
import unnamed.CompositeDisposable
import unnamed.GridSpacingItemDecoration
import unnamed.ImageLoader
import unnamed.LayoutFragment
import unnamed.Logger
import unnamed.MovieCollection
import unnamed.Schedulers
import xyz.dalmeno.gomovies.R
import xyz.dalmeno.gomovies.view.CollectionActivity

class CollectionsFragment : LayoutFragment() {
  /**
   * This container is created once per fragment and is only cleared, never disposed, so it keeps
   * accepting requests across views.
   */
  private val disposables = CompositeDisposable()
  private val collections = ArrayList<MovieCollection>()

  override fun getLayoutId() = R.layout.fragment_collections

  class CollectionsAdapter(val collections: List<MovieCollection>) : RecyclerView.Adapter<CollectionsAdapter.CollectionViewHolder>() {

    override fun onBindViewHolder(holder: CollectionViewHolder, position: Int) {
      val collection = collections[position]
      ImageLoader.load(holder.poster, collection.poster)
      holder.title.text = collection.name
      // The listener is set again on each bind, so a recycled holder opens the collection now at
      // its position.
      holder.root.setOnClickListener {
        CollectionActivity.start(holder.root.context, collection)
      }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionViewHolder {
      return CollectionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_collection, parent, false))
    }

    override fun getItemCount() = collections.size

    inner class CollectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      val root: View = itemView.findViewById(R.id.root)
      val poster: ImageView = itemView.findViewById(R.id.poster)
      val title: TextView = itemView.findViewById(R.id.title)
    }
  }

  fun loadData() {
    swipeRefresh.isRefreshing = true
    disposables.add(CollectionApi.instance().getCollections(getString(R.string.appid))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          // Results are added to what is already kept rather than replacing it; after this
          // success, showList turns swipe refresh off.
          collections.addAll(it)
          showList()
        }, {
          Logger.log(Exception(it))
          // On failure the spinner stops but refresh stays enabled, so a swipe can retry the load.
          swipeRefresh.isRefreshing = false
        }))
  }

  private fun showList() {
    swipeRefresh.isRefreshing = false
    swipeRefresh.isEnabled = false
    listView.adapter = CollectionsAdapter(collections)
    listView.layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.number_column_collection))
    // The same column count feeds both the layout manager and the decoration, so the spacing
    // matches the grid.
    listView.addItemDecoration(GridSpacingItemDecoration(resources.getInteger(R.integer.number_column_collection),
      resources.getDimensionPixelOffset(R.dimen.padding_material)))
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    swipeRefresh.setOnRefreshListener { loadData() }
    if (collections.isEmpty()) {
      loadData()
    } else {
      showList()
    }
  }

  override fun onDestroyView() {
    // A request still running belongs to the old view; the next view loads again while the list
    // is empty.
    disposables.clear()
    super.onDestroyView()
  }
}
