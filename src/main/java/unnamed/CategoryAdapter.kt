package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import xyz.gl.topflix.R

/**
 * A sectioned grid of categories: each [AnimeItem] is a header row ([headerLayout], across the
 * whole grid) or a category ([itemLayout]), both showing their name in a `title` view. Every row
 * reports its clicks to the listener with its position.
 */
class CategoryAdapter(
    private val itemLayout: Int,
    private val headerLayout: Int,
    private val items: List<AnimeItem>
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    private var listener: ((adapter: CategoryAdapter, view: View, position: Int) -> Unit)? = null

    fun setOnItemClickListener(listener: (adapter: CategoryAdapter, view: View, position: Int) -> Unit) {
        this.listener = listener
    }

    /**
     * Headers get their own view type, so a recycled view never goes to a row of the other layout.
     */
    override fun getItemViewType(position: Int): Int = if (items[position].isHeader) TYPE_HEADER else TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val layout = if (viewType == TYPE_HEADER) headerLayout else itemLayout
        return CategoryViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.title.text = items[position].header
        holder.itemView.setOnClickListener {
            // The position is read when the click happens, not when the row was bound, so a row
            // that has moved since reports where it is now.
            listener?.invoke(this, it, holder.adapterPosition)
        }
    }

    override fun getItemCount(): Int = items.size

    /** Headers take a whole row of the grid. */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Only a grid has spans. Under another layout manager no lookup is set, and headers are
        // plain rows.
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // A header fills every column, so the next category starts a new row. A category takes
            // one column.
            override fun getSpanSize(position: Int): Int =
                if (items[position].isHeader) layoutManager.spanCount else 1
        }
    }

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
    }

    companion object {
        private const val TYPE_HEADER = 1
        private const val TYPE_ITEM = 2
    }
}
