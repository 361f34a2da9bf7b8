// Stands in for com.google.android.play.core.install.model.AppUpdateType (Play Core 1.x, not served).
package com.google.android.play.core.install.model

object AppUpdateType {
    const val IMMEDIATE = 1
}
