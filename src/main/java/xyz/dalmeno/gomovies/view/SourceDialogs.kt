package xyz.dalmeno.gomovies.view

import android.content.Context

/** The search sources picker ([showSourceSearchDialog]), under the name the search screen calls it by. */
fun showSelectSourceDialog(context: Context, onChanged: () -> Unit) = context.showSourceSearchDialog(onChanged)
