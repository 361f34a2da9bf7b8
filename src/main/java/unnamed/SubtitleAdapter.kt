/*
 * Shows subtitle results as rows with a radio button, a name and a language, and keeps one id as
 * the checked one. That id starts as the subtitle manager's current selection, changes on a tap
 * and is emptied by clearSelection. Each change redraws every row, so the radio button of the
 * previously checked row turns off.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import xyz.dalmeno.gomovies.opensubtitle.SubtitleManager
import xyz.gl.topflix.R

/**
 * The subtitle files found for a title, one row each (R.layout.item_subtitle); the one in use is
 * checked. A tap hands the row's subtitle to the click listener.
 */
class SubtitleAdapter(
    private val context: Context,
    private val subtitles: List<ServerItem>
) : RecyclerView.Adapter<SubtitleAdapter.SubtitleViewHolder>() {

    private var onSubtitleClick: ((ServerItem) -> Unit)? = null

    /**
     * This is null when the manager has no selection, so no row is checked until the user taps
     * one.
     */
    private var selectedId: String? = SubtitleManager.getInstance(context).selectedSubtitle?.id

    fun setOnSubtitleClickListener(listener: (ServerItem) -> Unit) {
        onSubtitleClick = listener
    }

    /** No row is checked any more. */
    fun clearSelection() {
        selectedId = null
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubtitleViewHolder =
        SubtitleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_subtitle, parent, false))

    override fun onBindViewHolder(holder: SubtitleViewHolder, position: Int) {
        val item = subtitles[position]
        holder.name.text = item.fileName
        holder.language.text = item.language
        // Only ids are compared, so rows that share an id are all checked together.
        holder.checked.isChecked = item.id == selectedId
        holder.itemView.setOnClickListener {
            // The id is stored before the listener runs, so the row stays checked even if the
            // listener does nothing more.
            selectedId = item.id
            notifyDataSetChanged()
            onSubtitleClick?.invoke(item)
        }
    }

    override fun getItemCount(): Int = subtitles.size

    class SubtitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checked: RadioButton = itemView.findViewById(R.id.subtitleChecked)
        val name: TextView = itemView.findViewById(R.id.subtitleName)
        val language: TextView = itemView.findViewById(R.id.subtitleLanguage)
    }
}
