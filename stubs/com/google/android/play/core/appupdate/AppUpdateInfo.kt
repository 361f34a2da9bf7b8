// Stands in for com.google.android.play.core.appupdate.AppUpdateInfo (Play Core 1.x in-app update, not
// served): what the store says about an update; no update type is allowed.
package com.google.android.play.core.appupdate

class AppUpdateInfo internal constructor(private val updateAvailability: Int) {

    fun updateAvailability(): Int = updateAvailability

    fun isUpdateTypeAllowed(appUpdateType: Int): Boolean = false
}
