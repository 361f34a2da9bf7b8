/*
 * Runs one flow for each of two screens. The request call goes straight on when every permission
 * is held, hands the screen a PermissionRequest when a rationale is due, and otherwise asks the
 * system. The matching result call takes the screen's permission answer, drops other request
 * codes, and sorts the outcome into granted, denied for good, or denied. The settings screen's
 * requester is a PermissionRequester; the downloads screen's is an inline PermissionRequest.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import xyz.dalmeno.gomovies.view.home.DownloadManagerFragment
import xyz.dalmeno.gomovies.view.home.SettingsFragment

/**
 * Asks for the storage permissions (Permissions.required()) for the settings screen (request code
 * 3) and the downloads screen (request code 4), and hands the outcome to the screen: granted, a
 * rationale step, denied, or denied for good ("never ask again").
 */
object PermissionHelper {

    /**
     * all on an empty array is true, so asking for no permissions counts as granted.
     */
    fun hasPermissions(context: Context, permissions: Array<String>) =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * An empty grantResults counts as denied, unlike an empty permission list in hasPermissions.
     * The system delivers an empty array when the request is interrupted.
     */
    fun verifyPermissions(grantResults: IntArray) =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    /** Opens the download folder chooser once storage may be written. */
    fun request(target: SettingsFragment) {
        val permissions = Permissions.required()
        if (hasPermissions(target.requireContext(), permissions)) {
            target.showDialogChoosePathDownload()
        } else if (permissions.any { target.shouldShowRequestPermissionRationale(it) }) {
            target.proceedPermissionRequest(PermissionRequester(target))
        } else {
            PermissionRequester(target).requestPermissions()
        }
    }

    fun handleResult(target: SettingsFragment, requestCode: Int, grantResults: IntArray) {
        // Only answers carrying code 3 are handled here; any other code returns untouched.
        if (requestCode != 3) return
        val permissions = Permissions.required()
        if (verifyPermissions(grantResults)) {
            target.showDialogChoosePathDownload()
        } else if (permissions.none { target.shouldShowRequestPermissionRationale(it) }) {
            target.openAppPermissionSettings()
        } else {
            target.requestWritePermission()
        }
    }

    fun requestWritePermission(target: DownloadManagerFragment) {
        val permissions = Permissions.required()
        // Request code 4 ties the system's answer to onRequestResult. proceed() reaches the same
        // call, since PermissionRequest.proceed() defaults to requestPermissions().
        val request = object : PermissionRequest {
            override fun requestPermissions() {
                target.requestPermissions(permissions, 4)
            }
        }
        if (hasPermissions(target.requireContext(), permissions)) {
            target.onStoragePermissionGranted()
        } else if (permissions.any { target.shouldShowRequestPermissionRationale(it) }) {
            target.onShowRationaleWritePermission(request)
        } else {
            request.requestPermissions()
        }
    }

    fun onRequestResult(target: DownloadManagerFragment, requestCode: Int, grantResults: IntArray) {
        // Answers with any code other than 4 are left to the screen's other handlers.
        if (requestCode != 4) return
        val permissions = Permissions.required()
        if (verifyPermissions(grantResults)) {
            target.onStoragePermissionGranted()
        } else if (permissions.none { target.shouldShowRequestPermissionRationale(it) }) {
            target.onNeverAskAgainWritePermission()
        } else {
            target.onDeniedWritePermission()
        }
    }
}
