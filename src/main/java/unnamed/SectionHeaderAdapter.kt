package unnamed

import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

abstract class SectionHeaderAdapter<T : SectionItem, VH : BaseViewHolder>(
    /**
     * [SectionHead] layout
     */
    @LayoutRes sectionHeadResId: Int,
    data: List<T>
) : BaseMultiItemQuickAdapter<T, VH>(data) {

    constructor(
        /**
         * [SectionHead] layout
         */
        @LayoutRes sectionHeadResId: Int,
        @LayoutRes layoutResId: Int,
        data: List<T>
    ) : this(sectionHeadResId, data) {
        setEmptyLayoutRes(layoutResId)
    }

    private val sectionHeadLayoutRes: Int

    init {
        // View type -99 is the section head
        J(-99, sectionHeadResId)
        sectionHeadLayoutRes = sectionHeadResId
    }

    /**
     * Registers the layout for view type -100.
     */
    fun setEmptyLayoutRes(@LayoutRes emptyHeadResId: Int) {
        J(-100, emptyHeadResId)
    }

    /**
     * Reports true for -99 as well as for whatever the parent accepts.
     */
    override fun y(type: Int): Boolean =
        super.y(type) || type == -99

    override fun onBindViewHolder(holder: VH, position: Int) {
        when (holder.itemViewType) {
            -99 -> {
                val itemObj = getItem(position - r())
                convertSectionHead(holder, itemObj)
            }
            else -> super.onBindViewHolder(holder, position)
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        // With no payloads, this falls back to the full bind, so section heads still go through
        // convertSectionHead.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }

        when (holder.itemViewType) {
            -99 -> {
                val itemObj = getItem(position - r())
                convertWithPayloads(holder, itemObj, payloads)
            }
            else -> super.onBindViewHolder(holder, position, payloads)
        }
    }

    abstract fun convertSectionHead(helper: VH, item: T)
    /**
     * Does nothing by default, so payload updates leave a section head unchanged unless a subclass
     * overrides this.
     */
    open fun convertWithPayloads(helper: VH, item: T, payloads: MutableList<Any>) {}
}
