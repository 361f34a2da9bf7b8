/*
 * Renders one row per download, showing title, description, a progress percentage and a coloured
 * status label, with a popup menu for playing or removing the download. `ListAdapter` diffs the
 * submitted `DownloadInfo` lists with `DownloadInfoCallback` and hands each item to
 * `onBindViewHolder`. Each bind installs a menu listener that calls `openDownloadedVideo` or
 * `confirmRemoveDownload` with that item's fields. Playing launches an external viewer through a
 * `FileProvider` URI. Removing asks for confirmation, then deletes the download and cancels its
 * notification.
 */
package xyz.dalmeno.gomovies.view.adapter

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.util.DownloadDirectory

class DownloadAdapter : ListAdapter<DownloadInfo, DownloadAdapter.ItemViewHolder?>(DownloadInfoCallback()) {

  override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
    val item = getItem(position)
    holder.titleView.text = item.title
    holder.descriptionView.text = item.description

    // Progress is shown only while a download is running or paused and its size is known; every
    // other status hides it.
    if (item.status != DownloadManager.STATUS_RUNNING &&
        item.status != DownloadManager.STATUS_PAUSED || item.total <= 0) {
      holder.percentView.visibility = View.GONE
    } else {
      // Integer division truncates, so 250 of 1000 bytes shows "25%" and 999 of 1000 shows "99%".
      holder.percentView.text = "${((item.downloaded * 100) / item.total)}%"
      holder.percentView.visibility = View.VISIBLE
    }

    // Any status not matched here, such as `STATUS_PENDING`, falls through to the pending label.
    val stateValue = when (item.status) {
      DownloadManager.STATUS_SUCCESSFUL -> {
        R.string.state_download_successful
      }
      DownloadManager.STATUS_FAILED -> {
        R.string.state_download_fail
      }
      DownloadManager.STATUS_PAUSED -> {
        R.string.state_download_paused
      }
      DownloadManager.STATUS_RUNNING -> {
        R.string.state_download_running
      }
      else -> {
        R.string.state_download_pending
      }
    }

    // Failed and paused share the same colour, so the label text is what tells them apart.
    val stateColorValue = when (item.status) {
      DownloadManager.STATUS_SUCCESSFUL -> {
        R.color.colorPrimary
      }
      DownloadManager.STATUS_FAILED -> {
        R.color.low_score
      }
      DownloadManager.STATUS_PAUSED -> {
        R.color.low_score
      }
      DownloadManager.STATUS_RUNNING -> {
        R.color.high_score
      }
      else -> {
        R.color.anime_title_normal
      }
    }

    holder.stateView.setTextColor(ContextCompat.getColor(holder.stateView.context, stateColorValue))
    holder.stateView.setText(stateValue)


    val adapter = this
    // The click listener captures this bind's `item`, and each rebind replaces the listener, so
    // the menu always acts on the row's current download.
    holder.menuButton.setOnClickListener { v ->
      val popupMenu = PopupMenu(holder.menuButton.context, holder.menuButton)
      popupMenu.inflate(R.menu.popup_menu_download_info)
      val playItem = popupMenu.menu.findItem(R.id.play)
      // Play is offered only for successfully completed downloads, since only those have a full
      // file to open.
      playItem.isVisible = item.status == DownloadManager.STATUS_SUCCESSFUL

      popupMenu.setOnMenuItemClickListener { menuItem ->
        if (menuItem.itemId == R.id.play) {
          adapter.openDownloadedVideo(holder.menuButton.context, item.title, item.description)
        } else if (menuItem.itemId == R.id.remove) {
          adapter.confirmRemoveDownload(holder.menuButton.context, item.id)
        }
        // Returning true marks every click as handled, including items that match neither branch.
        true
      }
      popupMenu.show()
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_download_info, parent, false)
    return ItemViewHolder(view)
  }

  /**
   * The caller passes the item's title as `folder` and its description as `fileName`, so the file
   * resolved is `<download dir>/<title>/<description>`.
   */
  fun openDownloadedVideo(context: Context, folder: String, fileName: String) {
    try {
      val fileMedia = File("${DownloadDirectory.getPath(context)}/$folder", fileName)
      // `getUriForFile` throws `IllegalArgumentException` when no provider with this authority
      // covers the file. `startActivity` throws when no app handles the intent. Both land in the
      // catch below, so the tap does nothing visible.
      val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileProvider", fileMedia)
      val intent = Intent(Intent.ACTION_VIEW)
      intent.setDataAndType(uri, "video/*")
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      context.startActivity(intent)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Nothing is removed until the positive button is pressed. Cancelling, or dismissing the dialog,
   * which `cancelable(true)` allows, leaves the download untouched.
   */
  fun confirmRemoveDownload(context: Context, id: Long) {
    @Suppress("NAME_SHADOWING")
    MaterialDialog(context).show {
      message(R.string.confirm_remove_file_download)
      cancelable(true)
      positiveButton(R.string.remove_download) {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.remove(id)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is cancelled under the download id narrowed to `Int`, so it only
        // matches a notification posted with that same narrowed id.
        notificationManager.cancel(id.toInt())
      }
      negativeButton(R.string.cancel) {
        it.dismiss()
      }
    }
  }

  /**
   * Each child view is looked up once per holder, so binds only set values.
   */
  class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleView: TextView = itemView.findViewById(R.id.title)
    val descriptionView: TextView = itemView.findViewById(R.id.description)
    val percentView: TextView = itemView.findViewById(R.id.percent)
    val stateView: TextView = itemView.findViewById(R.id.state)
    val menuButton: ImageButton = itemView.findViewById(R.id.menu)
  }
}
