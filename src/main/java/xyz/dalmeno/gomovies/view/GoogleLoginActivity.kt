/*
 * Runs a Google sign-in flow that requests the account email and the Drive app-data scope, saves
 * the signed-in email for Drive sync, and reports the outcome to the caller before closing.
 * onCreate builds the sign-in client and launches its intent through signInLauncher, whose
 * callback reads the last signed-in account and finishes the screen in every case.
 */
package xyz.dalmeno.gomovies.view

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import unnamed.setEmailSyncGoogleDrive

class GoogleLoginActivity : BaseActivity() {

    private val signInLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The account comes from the sign-in cache that the finished flow filled, not from
                // result.data; if that cache is empty, the caller gets RESULT_CANCELED.
                val account = GoogleSignIn.getLastSignedInAccount(this)
                account?.let {
                    val email = it.email
                    setEmailSyncGoogleDrive(email!!)
                    setResult(Activity.RESULT_OK)
                } ?: setResult(Activity.RESULT_CANCELED)
            }
            finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope("https://www.googleapis.com/auth/drive.appdata"))
            .build()
        val googleSignInClient = GoogleSignIn.getClient(this, gso)
        // A recreated screen gets the pending flow's result; it starts no second flow.
        if (savedInstanceState == null) signInLauncher.launch(googleSignInClient.signInIntent)
    }

}
