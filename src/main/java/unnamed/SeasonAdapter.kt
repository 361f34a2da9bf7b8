/*
 * Shows one button per season number in a RecyclerView and gives the button for currentSeason the
 * highlighted background. A click on a different season stores it in currentSeason, rebinds every
 * row so the highlight moves, then passes the new number to onSeasonChange.
 * setOnSeasonChangeListener also calls the new listener at once with the current season.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import xyz.gl.topflix.R

class SeasonAdapter constructor(
    val seasons: List<Int>,
    var currentSeason: Int
) : RecyclerView.Adapter<SeasonAdapter.SeasonViewHolder>() {
    var onSeasonChange: ((Int) -> Unit)? = null

    class SeasonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val seasonButton: Button = itemView.findViewById(xyz.dalmeno.gomovies.R.id.season)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonViewHolder {
        val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)
        val view: View = layoutInflater.inflate(R.layout.item_season, parent, false)
        return SeasonViewHolder(view)
    }

    override fun onBindViewHolder(holder: SeasonViewHolder, position: Int) {
        val seasonNumber = seasons[position]
        val button: Button = holder.seasonButton
        // The label is the season string resource with the number appended directly, with no space
        // added here.
        button.text = "${holder.seasonButton.context.getString(R.string.season)}${seasons[position]}"
        button.background = ContextCompat.getDrawable(
            holder.seasonButton.context,
            if (currentSeason == seasonNumber) R.drawable.bg_season_current else R.drawable.bg_season_normal
        )
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // A click on the selected season does nothing; otherwise the whole list is rebound
                // because the old highlighted row must also get its normal background.
                if (currentSeason != seasonNumber) {
                    currentSeason = seasonNumber
                    notifyDataSetChanged()
                    onSeasonChange?.invoke(currentSeason)
                }
            }
        })
    }

    fun setOnSeasonChangeListener(onChangeSeason: (Int) -> Unit) {
        this.onSeasonChange = onChangeSeason
        // The new listener runs immediately with the current season, before any click.
        onChangeSeason.invoke(currentSeason)
    }

    override fun getItemCount(): Int {
        return seasons.size
    }
}
