// Stands in for com.google.android.play.core.tasks.OnSuccessListener (Play Core 1.x, not served).
package com.google.android.play.core.tasks

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}
