// Stands in for com.firebase.ui.auth.KickoffActivity (FirebaseUI Auth, not on the classpath), the
// activity AuthUI's sign-in intent opens: sign-in never succeeds, so it finishes with RESULT_CANCELED.
package com.firebase.ui.auth

import android.app.Activity
import android.os.Bundle

class KickoffActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
