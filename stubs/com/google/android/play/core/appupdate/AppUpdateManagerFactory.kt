// Stands in for com.google.android.play.core.appupdate.AppUpdateManagerFactory (Play Core 1.x in-app
// update, not served): its manager never finds an update.
package com.google.android.play.core.appupdate

import android.content.Context

object AppUpdateManagerFactory {

    @JvmStatic
    fun create(context: Context): AppUpdateManager = AppUpdateManager()
}
