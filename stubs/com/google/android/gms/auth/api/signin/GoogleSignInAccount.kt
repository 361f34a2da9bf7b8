// Stands in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google sign-in, not on the
// classpath): a signed-in account; GoogleSignIn's stand-in never has one.
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount private constructor() {
    val email: String? = null
}
