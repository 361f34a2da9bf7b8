// Stands in for com.google.android.play.core.appupdate.AppUpdateManager (Play Core 1.x in-app update, not
// served): the update info it gives always says no update is available, so no flow is ever started.
package com.google.android.play.core.appupdate

import android.app.Activity
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task

class AppUpdateManager internal constructor() {

    val appUpdateInfo: Task<AppUpdateInfo>
        get() = Task(AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE))

    fun startUpdateFlowForResult(appUpdateInfo: AppUpdateInfo, appUpdateType: Int, activity: Activity, requestCode: Int): Boolean =
        false
}
