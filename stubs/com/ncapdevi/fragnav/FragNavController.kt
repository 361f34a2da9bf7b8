// Stands in for com.ncapdevi.fragnav.FragNavController (FragNav 2.x, not served): one root fragment per
// tab in a container; switchTab detaches the shown fragment and attaches (or first adds) the tab's one.
package com.ncapdevi.fragnav

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

class FragNavController private constructor(builder: Builder) {

    private val fragmentManager: FragmentManager = builder.fragmentManager
    private val containerId: Int = builder.containerId
    private val rootFragments: List<Fragment> = builder.rootFragments
    private val tags = arrayOfNulls<String>(rootFragments.size)
    private var tagCount = 0
    private var currentFrag: Fragment? = null
    private var executingTransaction = false

    var currentStackIndex: Int = 0
        private set

    init {
        initialize(0)
    }

    /** Clears what the container held (e.g. fragments restored after a re-creation) and adds tab [index]'s root. */
    private fun initialize(index: Int) {
        currentStackIndex = index
        val ft = fragmentManager.beginTransaction()
        for (fragment in fragmentManager.fragments) {
            if (fragment.id == containerId) ft.remove(fragment)
        }
        val fragment = rootFragments[index]
        ft.add(containerId, fragment, generateTag(index, fragment))
        commit(ft)
        currentFrag = fragment
    }

    fun switchTab(index: Int, transactionOptions: FragNavTransactionOptions?) {
        if (index >= rootFragments.size || index < 0) {
            throw IndexOutOfBoundsException("Can't switch to a tab that hasn't been initialized, Index : $index, current stack size : ${rootFragments.size}. Make sure to create all of the tabs you need in the Constructor or provide a way for them to be created via RootFragmentListener.")
        }
        if (currentStackIndex != index) {
            currentStackIndex = index
            val ft = fragmentManager.beginTransaction()
            if (transactionOptions != null) {
                ft.setCustomAnimations(transactionOptions.enterAnimation, transactionOptions.exitAnimation,
                    transactionOptions.popEnterAnimation, transactionOptions.popExitAnimation)
            }
            currentFrag?.let { ft.detach(it) }
            var fragment = tags[index]?.let { fragmentManager.findFragmentByTag(it) }
            if (fragment != null) {
                ft.attach(fragment)
            } else {
                fragment = rootFragments[index]
                ft.add(containerId, fragment, generateTag(index, fragment))
            }
            commit(ft)
            currentFrag = fragment
        }
    }

    fun getCurrentFrag(): Fragment = currentFrag!!

    private fun generateTag(index: Int, fragment: Fragment): String {
        val tag = fragment.javaClass.name + ++tagCount
        tags[index] = tag
        return tag
    }

    private fun commit(ft: FragmentTransaction) {
        ft.commit()
        if (!executingTransaction) {
            executingTransaction = true
            fragmentManager.executePendingTransactions()
            executingTransaction = false
        }
    }

    /**
     * savedInstanceState is accepted but never read, so after a re-creation this controller starts
     * again at tab 0 with fresh roots; FragNav uses that bundle to restore the current tab and its
     * fragments.
     */
    class Builder(
        savedInstanceState: Bundle?,
        internal val fragmentManager: FragmentManager,
        internal val containerId: Int
    ) {
        internal var rootFragments: List<Fragment> = emptyList()

        fun rootFragments(rootFragments: List<Fragment>): Builder {
            this.rootFragments = rootFragments
            return this
        }

        fun build(): FragNavController = FragNavController(this)
    }

    companion object {
        @JvmStatic
        fun newBuilder(savedInstanceState: Bundle?, fragmentManager: FragmentManager, containerId: Int): Builder =
            Builder(savedInstanceState, fragmentManager, containerId)
    }
}
