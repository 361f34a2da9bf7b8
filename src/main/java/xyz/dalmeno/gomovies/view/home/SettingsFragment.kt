/*
 * Builds the settings screen from a preferences XML resource and connects each entry to its
 * action: subtitle language, UI mode, download provider and folder, account sign-in, cloud sync,
 * legal pages, rating, sharing and feedback. onCreatePreferences runs each setup method once.
 * Click handlers open dialogs or activities, then re-run the matching setup method so that
 * summaries show the new values held in AppSettings, DownloadPathHelper or
 * SubtitleLanguageManager. Two activity-result launchers route sign-in results back into the
 * fragment: one refreshes the user section, the other finishes turning on Drive sync.
 */
package xyz.dalmeno.gomovies.view.home

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.folderChooser
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import java.io.File
import unnamed.AppSettings
import unnamed.DimenUtils
import unnamed.DownloadPathHelper
import unnamed.FeedbackBuilder
import unnamed.PermissionHelper
import unnamed.PermissionRequest
import unnamed.SubtitleLanguageManager
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.databackupservice.SyncGoogleDriveService
import xyz.dalmeno.gomovies.downloadmanager.DownloadManager
import xyz.dalmeno.gomovies.downloadmanager.wrapper.ADM
import xyz.dalmeno.gomovies.downloadmanager.wrapper.DownloadProvider
import xyz.dalmeno.gomovies.opensubtitle.ui.showSubtitleLanguageDialog
import xyz.dalmeno.gomovies.utils.AppConfig
import xyz.dalmeno.gomovies.view.GoogleLoginActivity
import xyz.dalmeno.gomovies.view.PrivacyActivity

/**
 * Also registers itself as a shared-preference listener while resumed, though its change callback
 * has an empty body.
 */
class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Assigned in setupSyncDrive. onSignInResult reads it, so that setup must have run before any
     * sign-in result arrives.
     */
    private lateinit var preferenceLoginGoogle: SwitchPreference
    private val views = mutableMapOf<Int, View>()

    /**
     * Registered as a field initializer, which satisfies the AndroidX rule that launchers be
     * registered before the fragment is started. It receives the AuthUI sign-in result from
     * startGoogleSignIn.
     */
    private val authLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onLoginResult(result)
    }

    /**
     * Receives the result of GoogleLoginActivity, launched when the sync switch is turned on.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onSignInResult(result)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must come first: every setup call below looks its preference up by key in this screen,
        // and setupSyncDrive and setupUiMode use !!, so a missing key throws here.
        addPreferencesFromResource(R.xml.preferences)
        setupSubtitleLanguage()
        setupLegalLinks()
        updateUserSection()
        setupSyncDrive()
        setupUiMode()
        setupAppVersion()
        setupRateApplication()
        setupShareApplication()
        setupFeedback()
        setupDownloadSettings()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties the view map so it holds nothing once the fragment's view is gone.
        clearViews()
    }

    override fun onPause() {
        // Pairs with the registration in onResume, so the listener is only attached while the
        // fragment is in the foreground and is never registered twice.
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Lets PermissionHelper act on grants or denials for requests it started through
        // PermissionHelper.request(this).
        PermissionHelper.handleResult(this, requestCode, grantResults)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val divider = View(context).apply {
            // Adds a faint 5 dp shadow strip above the preference list.
            background = ContextCompat.getDrawable(requireContext(), R.drawable.toolbar_dropshadow)
            val height = context?.let { DimenUtils.dpToPx(it, 5F) }
            // The height comes from DimenUtils.dpToPx; the !! throws if the view has no context.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height!!.toInt())
            alpha = 0.2F
        }
        (view as LinearLayout).addView(divider, 0)
    }

    private fun clearViews() {
        views.clear()
    }

    private fun setupAppVersion() {
        val pref = preferenceScreen.findPreference<Preference>("application_version")
        if (pref != null) {
            // The version summary is a fixed string here; it is not read from the package.
            pref.summary = "1.11"
        }
    }

    private fun setupRateApplication() {
        val pref = preferenceScreen.findPreference<Preference>("rate_application")
        // Forces the entry visible whatever the XML sets.
        pref?.isVisible = true
        pref?.setOnPreferenceClickListener {
            openRateApplication(it)
        }
    }

    private fun openRateApplication(preference: Preference): Boolean {
        val intent = Intent(Intent.ACTION_VIEW)
        // Builds the store listing URL from the running package name, so it follows the installed
        // application id.
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=${requireActivity().packageName}")
        requireActivity().startActivity(intent)
        return true
    }

    private fun setupShareApplication() {
        val pref = preferenceScreen.findPreference<Preference>("share_application")
        pref?.setOnPreferenceClickListener {
            shareApplication(it)
        }
    }

    private fun shareApplication(preference: Preference): Boolean {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + requireActivity().packageName)
        // Wraps the send intent in a chooser so the user picks the target app, titled with the
        // send_to string.
        requireActivity().startActivity(Intent.createChooser(intent, getString(R.string.send_to)))
        return true
    }

    private fun setupFeedback() {
        val pref = preferenceScreen.findPreference<Preference>("feedback_application")
        pref?.setOnPreferenceClickListener { onFeedbackClick(it) }
    }

    private fun setupUiMode() {
        val pref = preferenceScreen.findPreference<Preference>("ui_mode")!!
        updateUiModeSummary(pref)
        pref.setOnPreferenceClickListener {
            onUiModeClick(pref, it)
        }
    }

    private fun onFeedbackClick(preference: Preference): Boolean {
        // Sends feedback to AppConfig.emailFeedback with a subject that includes the app name, and
        // device details appended to the body.
        FeedbackBuilder.with(requireActivity())
            .setEmail(AppConfig.emailFeedback)
            .setSubject("Feedback - ${getString(R.string.app_name)}")
            .setDeviceInfo(getDeviceInfo())
            .send()
        return true
    }

    private fun getDeviceInfo(): String {
        // Starts with three blank lines, so the device block follows empty lines in the message
        // body.
        return "\n\n\n" +
                "Android SDK: ${Build.VERSION.SDK_INT}\n" +
                "Device: ${Build.DEVICE}\n" +
                "Model: ${Build.MODEL}\n" +
                "Manufacturer: ${Build.MANUFACTURER}\n" +
                "Country: ${AppSettings.getCountryCode()}"
    }

    private fun setupSyncDrive() {
        // The !! throws if the screen lacks a sync_drive switch.
        preferenceLoginGoogle = preferenceScreen.findPreference("sync_drive")!!
        preferenceLoginGoogle.summary = AppSettings.loginSummary()
        // onSyncDriveChanged always returns true, so the new switch state is always stored.
        // Turning it on also starts the login flow; turning it off only stores false.
        preferenceLoginGoogle.setOnPreferenceChangeListener { p, value ->
            onSyncDriveChanged(p, value)
        }
    }

    private fun setupDownloadSettings() {
        val downloadProvider = AppSettings.getDownloadProvider()
        val prefDownloader = preferenceScreen.findPreference<Preference>("change_download_provider")
        // Shows the current provider through its toString.
        prefDownloader?.summary = downloadProvider.toString()
        prefDownloader?.setOnPreferenceClickListener {
            onChangeDownloadPathClick(it)
        }
        val prefOnlyWifi = preferenceScreen.findPreference<Preference>("only_download_over_wifi")
        // The Wi-Fi and charging options apply only to the default downloader. With ADM selected,
        // for example, both are disabled.
        prefOnlyWifi?.isEnabled = downloadProvider == DownloadProvider.DEFAULT
        val prefRequireCharging = preferenceScreen.findPreference<Preference>("require_charging_when_download")
        prefRequireCharging?.isVisible = true
        prefRequireCharging?.isEnabled = downloadProvider == DownloadProvider.DEFAULT
        val prefFolderDownload = preferenceScreen.findPreference<Preference>("folder_download")
        // The folder downloads are saved to.
        prefFolderDownload?.summary = DownloadPathHelper.getDownloadPath(requireContext())
        // The folder entry is always disabled here, whatever provider is set.
        prefFolderDownload?.isEnabled = false
        prefFolderDownload?.setOnPreferenceClickListener {
            onFolderDownloadClick(it)
        }
    }

    private fun onChangeDownloadPathClick(preference: Preference): Boolean {
        // Re-runs setupDownloadSettings after the choice, which refreshes summaries and enabled
        // states and replaces the click listeners. If ADM is now the provider and not installed,
        // the user is prompted to install it.
        DownloadManager.showChooseProviderDialog(requireContext()) {
            setupDownloadSettings()
            if (AppSettings.getDownloadProvider() == DownloadProvider.ADM) {
                val adm = ADM(requireContext())
                if (!adm.isInstalled()) {
                    adm.promptInstall()
                }
            }
        }
        return true
    }

    private fun onUiModeClick(preference: Preference, it: Preference): Boolean {
        showDialogChangeUiMode(preference)
        return true
    }

    private fun onFolderDownloadClick(preference: Preference): Boolean {
        // Hands the storage permission request to PermissionHelper; the outcome comes back through
        // onRequestPermissionsResult.
        PermissionHelper.request(this)
        return true
    }

    private fun onSyncDriveChanged(preference: Preference, value: Any?): Boolean {
        // The switch supplies a Boolean, and the cast relies on that.
        if (value as Boolean) {
            launchGoogleLogin()
        }
        return true
    }

    private fun onSignInResult(result: ActivityResult) {
        // Only a RESULT_OK from GoogleLoginActivity counts as success.
        if (result.resultCode == Activity.RESULT_OK) {
            // Successfully signed in
            if (!isUserLoggedIn()) {
                // If Firebase still has no current user, the AuthUI flow runs as well; its result
                // goes to onLoginResult.
                startGoogleSignIn()
            }
            preferenceLoginGoogle.summary = AppSettings.loginSummary()
            // Refreshes the summary and starts the sync service in the same step, even while the
            // AuthUI flow above is still open.
            startDriveSync()
        } else {
            // On cancel or failure the switch is turned back off. Setting isChecked directly does
            // not call the change listener, so login is not relaunched.
            preferenceLoginGoogle.isChecked = false
        }
    }

    private fun onLoginResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // Any result other than RESULT_OK leaves the user section as it was.
            updateUserSection()
        }
    }

    private fun setupLegalLinks() {
        val prefPrivacy = preferenceScreen.findPreference<Preference>("privacy")
        prefPrivacy?.setOnPreferenceClickListener {
            openPrivacyPolicy(it)
        }
        val prefTerm = preferenceScreen.findPreference<Preference>("term")
        prefTerm?.setOnPreferenceClickListener {
            openTerms(it)
        }
    }

    private fun openTerms(preference: Preference): Boolean {
        // Opens the bundled HTML page with the localized title; openPrivacyPolicy does the same
        // with the privacy page.
        PrivacyActivity.open(requireContext(), "term.html", getString(R.string.term))
        return true
    }

    private fun openPrivacyPolicy(preference: Preference): Boolean {
        PrivacyActivity.open(requireContext(), "privacy_policy.html", getString(R.string.privacy))
        return true
    }

    private fun setupSubtitleLanguage() {
        val pref = preferenceScreen.findPreference<Preference>("subtitle_language")
        // Shows the display name of the currently selected language. This method is called again
        // after each selection so the summary stays current.
        pref?.summary = SubtitleLanguageManager.getSelected().displayName
        pref?.setOnPreferenceClickListener {
            onSubtitleLanguageClick(it)
        }
    }

    // UI mode values: 0 = auto, 1 = day, 2 = night
    private fun updateUiModeSummary(preference: Preference) {
        // Maps the stored mode to a label. For example, 2 shows night_mode_on, and any value
        // outside 0 to 2 falls back to the night-off label, the same as 1.
        preference.summary = when (AppSettings.getUiMode()) {
            0 -> {
                requireContext().getString(R.string.auto_night_mode)
            }
            1 -> {
                requireContext().getString(R.string.night_mode_off)
            }
            2 -> {
                requireContext().getString(R.string.night_mode_on)
            }
            else -> {
                requireContext().getString(R.string.night_mode_off)
            }
        }

    }

    private fun updateUserSection() {
        val userGroup = preferenceScreen.findPreference<PreferenceCategory>("user_group")
        // The user group is visible only when the resource flag and both AppSettings account and
        // cloud flags are true.
        userGroup?.isVisible = resources.getBoolean(R.bool.enable_account) && AppSettings.isAccountsEnabled() && AppSettings.isCloudEnabled()
        val userLogin = preferenceScreen.findPreference<Preference>("user_login")
        // Read once per call. The value drives both the labels and the click listener below, so
        // they change only when this method runs again, as it does after onLoginResult.
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        when (firebaseUser) {
            null -> {
                userLogin?.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_login_24)
                userLogin?.summary = getString(R.string.user_login_summary)
                userLogin?.title = getString(R.string.user_login)
            }
            else -> {
                userLogin?.title = firebaseUser.displayName
                userLogin?.summary = firebaseUser.email
                // Glide.with(this) ties the avatar request to the fragment's lifecycle. The bitmap
                // is wrapped in a drawable with a 50 px corner radius, and a failed load falls
                // back to a generic user icon.
                Glide.with(this)
                    .asBitmap()
                    .load(firebaseUser.photoUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            val roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, resource)
                            roundedBitmapDrawable.cornerRadius = 50F
                            roundedBitmapDrawable.setAntiAlias(true)
                            userLogin?.icon = roundedBitmapDrawable
                        }

                        // Nothing is done on clear; the icon last set stays in place.
                        override fun onLoadCleared(placeholder: Drawable?) {

                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            userLogin?.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_supervised_user_circle_24)
                        }
                    })
            }
        }
        userLogin?.setOnPreferenceClickListener {
            // Captures the user as it was when the listener was set. Clicking while signed in does
            // nothing.
            onUserLoginClick(firebaseUser, it)
        }
    }

    private fun onUserLoginClick(firebaseUser: FirebaseUser?, preference: Preference): Boolean {
        if (firebaseUser == null) {
            startGoogleSignIn()
        }
        return true
    }

    private fun isUserLoggedIn(): Boolean {
        // Checks Firebase again at call time instead of trusting the value captured in
        // updateUserSection.
        return FirebaseAuth.getInstance().currentUser != null
    }

    private fun launchGoogleLogin() {
        val intent = Intent(context, GoogleLoginActivity::class.java)
        // The result returns through loginLauncher to onSignInResult.
        loginLauncher.launch(intent)
    }

    private fun startGoogleSignIn() {
        // Choose authentication providers
        val providers = arrayListOf(
            AuthUI.IdpConfig.GoogleBuilder().build()
        )

        // Create and launch sign-in intent
        val signInIntent = AuthUI.getInstance()
            .createSignInIntentBuilder()
            .setAvailableProviders(providers)
            .build()
        // Google is the only provider offered. The result returns through authLauncher to
        // onLoginResult.
        authLauncher.launch(signInIntent)
    }

    private fun onSubtitleLanguageClick(preference: Preference): Boolean {
        showDialogSelectSubtitleLanguage()
        return true
    }

    fun requestWritePermission() {
        // The positive button of the explanation dialog starts the permission request; cancel only
        // closes the dialog.
        showPermissionDialog {
            PermissionHelper.request(this)
        }
    }

    fun openAppPermissionSettings() {
        showPermissionDialog {
            // Opens this app's system details page. If no activity handles it, the exception is
            // swallowed and nothing happens.
            try {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", requireContext().packageName, null)
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // ignore this exception
            }
        }
    }

    fun proceedPermissionRequest(request: PermissionRequest) {
        // Continues a pending PermissionRequest.
        request.proceed()
    }

    private fun showPermissionDialog(click: (MaterialDialog) -> Unit) {
        MaterialDialog(requireContext()).show {
            title(R.string.title_dialog_need_permission)
            message(R.string.message_dialog_need_permission)
            // The caller's action runs as the positive button handler.
            positiveButton(R.string.positive_allow_permission, click = click)
            negativeButton(R.string.cancel) {
                it.dismiss()
            }
        }
    }

    private fun showDialogChangeUiMode(preference: Preference) {
        val items = ArrayList<String>()
        items.add(requireContext().getString(R.string.night_mode_off))
        items.add(requireContext().getString(R.string.night_mode_on))
        items.add(requireContext().getString(R.string.auto_night_mode))
        // The list order (off, on, auto) differs from the stored codes (1, 2, 0). For example,
        // stored mode 0 preselects index 2.
        val selected = when (AppSettings.getUiMode()) {
            1 -> 0
            2 -> 1
            else -> 2
        }
        MaterialDialog(requireContext()).show {
            title(R.string.ui_mode)
            // With the wait flag set to true, the selection callback runs only when the positive
            // button is pressed, not on each tap.
            listItemsSingleChoice(null, items, null, selected, true) { _, index, _ ->
                when (index) {
                    0 -> AppSettings.setUiMode(1)
                    1 -> AppSettings.setUiMode(2)
                    else -> AppSettings.setUiMode(0)
                }
                updateUiModeSummary(preference)
                // Recreates the activity so the new mode takes effect across the screen. This
                // fragment is rebuilt as a result.
                requireActivity().recreate()
            }
            positiveButton(R.string.ok) {
                it.dismiss()
            }
            negativeButton(R.string.cancel) {
                it.dismiss()
            }
        }
    }

    fun showDialogChoosePathDownload() {
        val settings = DownloadPathHelper
        val defaultPath = settings.getDefaultPath(requireContext())
        val folder = File(defaultPath)
        // Create if not exist.
        folder.mkdirs()
        MaterialDialog(requireContext()).show {
            folderChooser(
                context = context,
                initialDirectory = folder,
                emptyTextRes = R.string.label_empty_folder,
                allowFolderCreation = true,
                folderCreationLabel = R.string.label_create_folder
            ) { dialog, file ->
                settings.setDownloadPath(context, file.path)
                dialog.dismiss()
                // Stores the chosen path, then re-runs setup so the folder summary shows it.
                setupDownloadSettings()
            }
            positiveButton(R.string.select)
            negativeButton(R.string.cancel)
        }
    }

    private fun showDialogSelectSubtitleLanguage() {
        val ctx = requireContext()
        ctx.showSubtitleLanguageDialog(SubtitleLanguageManager.getSelected()) { language ->
            SubtitleLanguageManager.select(language)
            // Re-running setup refreshes the summary with the new language.
            setupSubtitleLanguage()
        }
    }

    private fun startDriveSync() {
        val intent = Intent(context, SyncGoogleDriveService::class.java).apply {
            // The service is started with this custom action string to request a sync from Google
            // Drive.
            action = "xyz.wmfall.animetv.action.SYNC_FROM_GOOGLE_DRIVE"
        }
        requireContext().startService(intent)
    }

}
