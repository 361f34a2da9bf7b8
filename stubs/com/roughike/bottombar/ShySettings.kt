// Stands in for com.roughike.bottombar.ShySettings (roughike BottomBar 2.x, not served): showBar brings
// the bar back into view.
package com.roughike.bottombar

class ShySettings internal constructor(private val bottomBar: BottomBar) {

    /**
     * This jumps back at once, while the library animates the bar in.
     */
    fun showBar() {
        bottomBar.translationY = 0f
    }
}
