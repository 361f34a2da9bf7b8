// Stands in for com.google.android.gms.auth.GoogleAuthUtil (Google sign-in, not on the classpath): gives
// an OAuth token for a signed-in account; GoogleSignIn's stand-in never has one, so there is no
// token to give.
package com.google.android.gms.auth

import android.accounts.Account
import android.content.Context
import java.io.IOException

object GoogleAuthUtil {

    @JvmStatic
    fun getToken(context: Context, account: Account, scope: String): String =
        throw IOException("no account is signed in")
}
