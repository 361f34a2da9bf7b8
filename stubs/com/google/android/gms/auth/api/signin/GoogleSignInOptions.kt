// Stands in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google sign-in, not on the
// classpath): the options are built and not used.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

class GoogleSignInOptions private constructor() {

    class Builder(options: GoogleSignInOptions) {

        fun requestEmail(): Builder = this

        fun requestScopes(scope: Scope, vararg scopes: Scope): Builder = this

        fun build(): GoogleSignInOptions = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
