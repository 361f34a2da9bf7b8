/*
 * Shows a list of Cast entries in a RecyclerView, one item_cast card per entry. The view holder
 * looks up its views once, when the card is inflated. Binding fills in the name, character and
 * photo, and a click opens the profile screen.
 */
package unnamed

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.R as GoMoviesR
import xyz.dalmeno.gomovies.view.CastProfileActivity
import xyz.dalmeno.gomovies.view.widget.ImageViewRatio

class CastAdapter(private val casts: List<Cast>)
    : RecyclerView.Adapter<CastAdapter.CastViewHolder>() {

    override fun onBindViewHolder(holder: CastViewHolder, position: Int) {
        val cast = casts[position]
        // The same person drawable is passed as both of loadImage's drawable arguments.
        holder.photoView.loadImage(cast.photoUrl, R.drawable.ic_baseline_person_24, R.drawable.ic_baseline_person_24)

        holder.nameView.text = cast.name
        holder.characterView.text = cast.character

        holder.rootView.setOnClickListener {
            // The item context is cast to Activity, so the list must sit in an Activity; the photo
            // view goes along with the Cast.
            CastProfileActivity.open(holder.rootView.context as Activity, cast, holder.photoView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CastViewHolder {
        // attachToRoot is false because RecyclerView adds item views itself; parent still supplies
        // the layout params.
        val v: View = LayoutInflater.from(parent.context).
            inflate(R.layout.item_cast, parent, false)
        return CastViewHolder(v)
    }

    override fun getItemCount(): Int {
        return casts.size
    }

    inner class CastViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootView: View = itemView.findViewById<CardView>(GoMoviesR.id.root)
        val nameView: TextView = itemView.findViewById(GoMoviesR.id.name)
        val characterView: TextView = itemView.findViewById(GoMoviesR.id.character)
        val photoView: ImageView = itemView.findViewById<ImageViewRatio>(GoMoviesR.id.castPhoto)

    }
}
