package xyz.dalmeno.gomovies.view.adapter

import androidx.recyclerview.widget.DiffUtil
import unnamed.DownloadItem

/** The downloads list's row model, under the adapter's name. */
typealias DownloadInfo = DownloadItem

/** Rows are the same download when their ids match; progress or status changes rebind them. */
class DownloadInfoCallback : DiffUtil.ItemCallback<DownloadInfo>() {
    /**
     * Matching ids make DiffUtil treat two rows as the same download.
     */
    override fun areItemsTheSame(oldItem: DownloadInfo, newItem: DownloadInfo) = oldItem.id == newItem.id

    /**
     * Content changes are found through DownloadItem's equals.
     */
    override fun areContentsTheSame(oldItem: DownloadInfo, newItem: DownloadInfo) = oldItem == newItem
}
