// Stands in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google sign-in, not on the
// classpath): its sign-in intent opens SignInHubActivity, which returns RESULT_CANCELED.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity

class GoogleSignInClient internal constructor(private val context: Context) {

    val signInIntent: Intent
        get() = Intent(context, SignInHubActivity::class.java)
}
