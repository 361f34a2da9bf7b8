/*
 * Shows Anime items in a RecyclerView list: a thumbnail, a title, a score badge whose background
 * depends on the score, and an episode or duration label. onCreateViewHolder sets tvMode from the
 * parent context, and onBindViewHolder then adds focus listeners that enlarge and recolour the
 * focused card. Every tap goes through openAnimeAfterAd. Depending on AppConfig and the flags it
 * checks, that method either shows an AdManager ad and opens the detail screen afterwards, or
 * calls openAnime straight away.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.R.id
import xyz.dalmeno.gomovies.utils.AppConfig
import xyz.dalmeno.gomovies.view.DetailAnimeActivity

class AnimeAdapter : ListAdapter<Anime, AnimeAdapter.AnimeViewHolder>(AnimeDiffCallback()) {

    /**
     * Shared by all holders and overwritten each time a holder is created. When true,
     * onBindViewHolder adds focus listeners that call applyFocusStyle and resetItemStyle.
     */
    var tvMode = false

    override fun onBindViewHolder(
        holder: AnimeAdapter.AnimeViewHolder,
        position: Int
    ) {
        val item = getItem(position)
        ImageUtils.loadImage(holder.thumbView, item.thumb, R.drawable.image_error, R.drawable.image_error)
        holder.titleView.text = item.title
        if (item.score.isNotEmpty()) {
            holder.scoreView.text = item.score
            holder.scoreView.visibility = View.VISIBLE
            // For example, a score of "8.5" gets bg_high_score, as decided by getScoreBackground.
            holder.scoreView.setBackgroundResource(getScoreBackground(item.score))
        } else {
            holder.scoreView.visibility = View.GONE
        }
        // Hidden when the duration is empty, or for a series when the current episode is 0.
        holder.episodeView.visibility =
            if (item.duration.isEmpty() || (!item.isSingleAnime && item.currentEpisode == 0)) View.GONE else View.VISIBLE
        if (item.isSingleAnime) {
            holder.episodeView.text = item.duration
        } else {
            // "???" counts as an unknown total. With currentEpisode 12, a total of "???" shows
            // "Eps 12", while a total of "24" shows "12/24".
            if (item.totalEpisode.isEmpty() || item.totalEpisode == "???") {
                holder.episodeView.text = "Eps " + item.currentEpisode.toString()
            } else {
                holder.episodeView.text =
                    item.currentEpisode.toString() + "/" + item.totalEpisode
            }
        }

        // The listener is set again on every bind, so it captures the item at this position and
        // not an item from an earlier bind of a recycled holder.
        holder.rootView.setOnClickListener {
            openAnimeAfterAd(holder.rootView.context as Activity, holder.thumbView, item)
        }
        if (tvMode) {
            holder.rootView.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) applyFocusStyle(v) else resetItemStyle(v)
            }
        }
    }

    fun applyFocusStyle(view: View) {
        view.findViewById<LinearLayout>(id.root).setBackgroundColor(
            ContextCompat.getColor(
                view.context,
                R.color.anime_bg_focus
            )
        )
        view.findViewById<TextView>(id.title).setTextColor(
            ContextCompat.getColor(
                view.context,
                R.color.anime_title_focus
            )
        )
        // Enlarges the whole item to 1.2 times its size. resetItemStyle animates it back to 1.
        view.animate().scaleX(1.2f).scaleY(1.2f).start()
    }

    fun resetItemStyle(view: View) {
        view.findViewById<LinearLayout>(id.root).setBackgroundColor(Color.TRANSPARENT)
        view.findViewById<TextView>(id.title).setTextColor(
            ContextCompat.getColor(
                view.context,
                R.color.anime_title_normal
            )
        )
        view.animate().scaleX(1f).scaleY(1f).start()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AnimeViewHolder {
        // Called for every new holder, so the last parent context checked decides the flag for all
        // items.
        tvMode = parent.context.isTvDevice()
        return AnimeViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_anime, parent, false)
        )
    }

    inner class AnimeViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val rootView: View = itemView.findViewById<LinearLayout>(id.root)
        val thumbView: ImageView = itemView.findViewById(id.thumb)
        val episodeView: TextView = itemView.findViewById(id.episode)
        val titleView: TextView = itemView.findViewById(id.title)
        val scoreView: TextView = itemView.findViewById(id.score)


    }

    /**
     * Parses the score twice against the thresholds. "8.0" gives high, "6.5" gives medium and
     * "4.9" gives low. Text that cannot be parsed, such as "N/A", throws inside toFloat, and the
     * catch returns the high-score background.
     */
    fun getScoreBackground(score: String): Int {
        return try {
            if (score.toFloat() >= 8f) return R.drawable.bg_high_score
            if (score.toFloat() >= 5f) return R.drawable.bg_medium_score
            R.drawable.bg_low_score
        } catch (e: Exception) {
            R.drawable.bg_high_score
        }
    }

    /**
     * With showAds true, DetailAnimeActivity.start receives the Activity, the anime and the tapped
     * view. With false, an explicit intent carrying the anime under "anime" is started from the
     * given context.
     */
    fun openAnime(context: Context, view: View, anime: Anime, showAds: Boolean = true) {
        if (showAds) {
            DetailAnimeActivity.start(context as Activity, anime, view)
        } else {
            val intent = Intent(context, DetailAnimeActivity::class.java)
            intent.putExtra("anime", anime)
            context.startActivity(intent)
        }
    }

    fun openAnimeAfterAd(context: Context, view: View, anime: Anime) {
        // If an ad is already loaded, it is shown with AppConfig.timeLimitActionAds, and the
        // callback opens the detail screen with showAds false. If no ad is loaded, openAnime is
        // called with showAds true.
        if (AppConfig.isShowAdsGoDetail && checked && isMatch && !isVip) {
            if (AdManager.getInstance(context).isAdLoaded()) {
                AdManager.getInstance(context).showAd(AppConfig.timeLimitActionAds) {
                    openAnime(context, view, anime, false)
                }
            } else {
                openAnime(context, view, anime, true)
            }
        } else {
            // Uses the default showAds of true.
            openAnime(context, view, anime)
        }
    }
}
