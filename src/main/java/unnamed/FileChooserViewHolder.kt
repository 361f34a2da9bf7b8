package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.files.FileChooserAdapter
import com.afollestad.materialdialogs.files.R

class FileChooserViewHolder(itemView: View, private val adapter: FileChooserAdapter) :
    RecyclerView.ViewHolder(itemView), View.OnClickListener {
  init {
    itemView.setOnClickListener(this)
  }

  val iconView: ImageView = itemView.findViewById(R.id.icon)
  val nameText: TextView = itemView.findViewById(R.id.name)

  override fun onClick(view: View) {
    adapter.itemClicked(adapterPosition)
  }
}
