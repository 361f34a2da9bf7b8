package unnamed

/**
 * A pending permission request, as a screen's rationale step receives it: proceed() asks the
 * system for the permissions.
 */
interface PermissionRequest {
    fun requestPermissions()

    /**
     * proceed() and requestPermissions() do the same thing, so a rationale step may call either.
     */
    fun proceed() = requestPermissions()
}

/**
 * Other names for the same interface; any implementation fits all three.
 */
typealias PermissionCallback = PermissionRequest
typealias PermissionRequestAction = PermissionRequest

/**
 * A pending request that goes on with its action once the permissions are granted:
 * onRequestPermission() asks for them, onPermissionGranted() does the action.
 */
interface DownloadCallback : PermissionRequest {
    fun onRequestPermission()

    fun onPermissionGranted()

    /**
     * Asking is onRequestPermission(), so proceed() reaches it too.
     */
    override fun requestPermissions() = onRequestPermission()
}
