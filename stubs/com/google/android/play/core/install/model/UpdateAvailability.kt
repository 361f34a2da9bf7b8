// Stands in for com.google.android.play.core.install.model.UpdateAvailability (Play Core 1.x, not served).
package com.google.android.play.core.install.model

object UpdateAvailability {
    const val UPDATE_NOT_AVAILABLE = 1
    const val UPDATE_AVAILABLE = 2
}
