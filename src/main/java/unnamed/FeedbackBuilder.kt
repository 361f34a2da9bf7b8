/*
 * Collects an address, a subject and device info through chained setters, and send() then hands
 * them to an e-mail app. Any field that was never set goes out empty.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import xyz.gl.topflix.R

/** Opens an e-mail to the given address with the subject and the device info as its text. */
class FeedbackBuilder private constructor(private val activity: Activity) {
    private var email = ""
    private var subject = ""
    private var deviceInfo = ""

    /**
     * Each setter returns the builder via apply, so calls can be chained before send().
     */
    fun setEmail(email: String) = apply { this.email = email }

    fun setSubject(subject: String) = apply { this.subject = subject }

    fun setDeviceInfo(deviceInfo: String) = apply { this.deviceInfo = deviceInfo }

    fun send() {
        // ACTION_SENDTO with a bare "mailto:" leaves only e-mail apps to answer. The address goes
        // into EXTRA_EMAIL as a one-element array.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, deviceInfo)
        // The chooser, titled by send_to, lets the user pick which mail app to use.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_to)))
    }

    companion object {
        fun with(activity: Activity) = FeedbackBuilder(activity)
    }
}
