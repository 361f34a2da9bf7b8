// Stands in for com.roughike.bottombar.BottomBar (roughike BottomBar 2.x, not served): a row of tabs read
// from the app:bb_tabXmlResource xml (<tab id icon title/>); a click or a select call highlights the tab
// and tells the OnTabSelectListener, as the library does.
package com.roughike.bottombar

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import org.xmlpull.v1.XmlPullParser
import xyz.gl.topflix.R

class BottomBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val tabs = ArrayList<BottomBarTab>()
    private var currentTabPosition = 0
    private var onTabSelectListener: OnTabSelectListener? = null
    private val shySettings = ShySettings(this)

    init {
        orientation = HORIZONTAL
        val ta = context.obtainStyledAttributes(attrs, R.styleable.BottomBar)
        val tabXmlResource = ta.getResourceId(R.styleable.BottomBar_bb_tabXmlResource, 0)
        ta.recycle()
        if (tabXmlResource != 0) {
            readTabs(tabXmlResource)
        }
    }

    private fun readTabs(xmlRes: Int) {
        val colors = context.obtainStyledAttributes(intArrayOf(androidx.appcompat.R.attr.colorPrimary))
        val activeColor = colors.getColor(0, 0xFF3F51B5.toInt())
        colors.recycle()
        val parser = resources.getXml(xmlRes)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Only id, icon and title are read here. The library also takes per-tab attributes
            // such as active and inactive colours.
            if (parser.eventType != XmlPullParser.START_TAG || parser.name != "tab") continue
            val titleRes = parser.getAttributeResourceValue(null, "title", 0)
            val tab = BottomBarTab(context, activeColor)
            tab.id = parser.getAttributeResourceValue(null, "id", NO_ID)
            tab.setIcon(parser.getAttributeResourceValue(null, "icon", 0))
            tab.setTitle(if (titleRes != 0) resources.getString(titleRes) else parser.getAttributeValue(null, "title"))
            val position = tabs.size
            tab.setOnClickListener { selectTabAtPosition(position) }
            tabs.add(tab)
            addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        parser.close()
        for ((i, tab) in tabs.withIndex()) tab.select(i == currentTabPosition)
    }

    /** Registers the listener and, as the library does, tells it the current tab at once. */
    fun setOnTabSelectListener(listener: OnTabSelectListener) {
        onTabSelectListener = listener
        if (tabs.size > 0) {
            listener.onTabSelected(getCurrentTabId())
        }
    }

    fun getCurrentTabId(): Int = tabs[currentTabPosition].id

    fun selectTabWithId(tabId: Int) {
        selectTabAtPosition(tabs.indexOfFirst { it.id == tabId })
    }

    fun selectTabAtPosition(position: Int) {
        if (position > tabs.size - 1 || position < 0) {
            throw IndexOutOfBoundsException("Can't select tab at position $position. This BottomBar has no items at that position.")
        }
        tabs[currentTabPosition].select(false)
        tabs[position].select(true)
        // The listener hears only of a change of tab (before the new position is kept, as in the library).
        if (position != currentTabPosition) {
            onTabSelectListener?.onTabSelected(tabs[position].id)
        }
        currentTabPosition = position
    }

    fun getTabWithId(tabId: Int): BottomBarTab = tabs.first { it.id == tabId }

    fun getShySettings(): ShySettings = shySettings
}
