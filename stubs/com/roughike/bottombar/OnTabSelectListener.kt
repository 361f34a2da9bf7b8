// Stands in for com.roughike.bottombar.OnTabSelectListener (roughike BottomBar 2.x, not served).
package com.roughike.bottombar

fun interface OnTabSelectListener {
    fun onTabSelected(tabId: Int)
}
