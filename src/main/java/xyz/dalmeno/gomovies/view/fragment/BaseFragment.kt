package xyz.dalmeno.gomovies.view.fragment

import unnamed.LayoutFragment

/** Base of the fragments in this package: a fragment that inflates its getLayoutId(). */
abstract class BaseFragment : LayoutFragment()
