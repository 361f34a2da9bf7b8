package unnamed

import com.ncapdevi.fragnav.FragNavTransactionOptions

/**
 * The app's name for FragNav's transaction options: builder().setAnimations(enter, exit).build() gives the
 * FragNavTransactionOptions that FragNavController.switchTab takes.
 */
object TransactionOptions {

    fun builder(): Builder = Builder()

    class Builder {
        private val options = FragNavTransactionOptions.newBuilder()

        fun setAnimations(enterAnimation: Int, exitAnimation: Int): Builder {
            options.customAnimations(enterAnimation, exitAnimation)
            return this
        }

        fun build(): FragNavTransactionOptions = options.build()
    }
}
