// Stands in for com.ncapdevi.fragnav.FragNavTransactionOptions (FragNav 2.x, not served): the animations
// FragNavController.switchTab applies to its transaction.
package com.ncapdevi.fragnav

class FragNavTransactionOptions private constructor(builder: Builder) {

    val enterAnimation: Int = builder.enterAnimation
    val exitAnimation: Int = builder.exitAnimation
    val popEnterAnimation: Int = builder.popEnterAnimation
    val popExitAnimation: Int = builder.popExitAnimation

    class Builder internal constructor() {
        internal var enterAnimation = 0
        internal var exitAnimation = 0
        internal var popEnterAnimation = 0
        internal var popExitAnimation = 0

        /**
         * Only this two-argument form exists here, so the pop animations always stay 0; FragNav's
         * builder also takes pop animations.
         */
        fun customAnimations(enterAnimation: Int, exitAnimation: Int): Builder {
            this.enterAnimation = enterAnimation
            this.exitAnimation = exitAnimation
            return this
        }

        fun build(): FragNavTransactionOptions = FragNavTransactionOptions(this)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
