// Stands in for com.google.android.gms.auth.api.signin.internal.SignInHubActivity (Google sign-in, not on
// the classpath), the activity of the sign-in intent: sign-in never succeeds, so it finishes with
// RESULT_CANCELED.
package com.google.android.gms.auth.api.signin.internal

import android.app.Activity
import android.os.Bundle

class SignInHubActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
