// Stands in for com.roughike.bottombar.BottomBarTab (roughike BottomBar 2.x, not served): one tab of the
// BottomBar, its icon over its title, tinted with the active colour when selected.
package com.roughike.bottombar

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources

class BottomBarTab internal constructor(context: Context, private val activeColor: Int) : LinearLayout(context) {

    private val iconView = ImageView(context)
    private val titleView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        val iconSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
        addView(iconView, LayoutParams(iconSize, iconSize))
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        titleView.setSingleLine()
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    internal fun setIcon(iconRes: Int) {
        if (iconRes != 0) {
            iconView.setImageDrawable(AppCompatResources.getDrawable(context, iconRes))
        }
    }

    internal fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    internal fun select(selected: Boolean) {
        isSelected = selected
        val color = if (selected) activeColor else INACTIVE_COLOR
        iconView.setColorFilter(color)
        titleView.setTextColor(color)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (selected) 14f else 12f)
    }

    private companion object {
        val INACTIVE_COLOR = Color.rgb(0x74, 0x74, 0x74)
    }
}
