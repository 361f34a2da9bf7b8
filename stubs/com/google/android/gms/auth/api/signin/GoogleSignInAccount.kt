// Stands in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google sign-in, not on the
// classpath): a signed-in account; GoogleSignIn's stand-in never has one.
package com.google.android.gms.auth.api.signin

import android.accounts.Account

class GoogleSignInAccount private constructor() {
    val email: String? = null

    val account: Account? = null
}
