// Stands in for com.google.android.play.core.tasks.Task (Play Core 1.x, not served): an already
// successful task; a success listener hears its result on the main thread, as in Play Core.
package com.google.android.play.core.tasks

import android.os.Handler
import android.os.Looper

class Task<TResult> internal constructor(private val result: TResult) {

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> {
        Handler(Looper.getMainLooper()).post { listener.onSuccess(result) }
        return this
    }
}
