// Stands in for com.firebase.ui.auth.AuthUI (FirebaseUI Auth, not on the classpath): the sign-in intent
// opens KickoffActivity, which returns at once with RESULT_CANCELED (no user).
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent

class AuthUI private constructor() {

    fun createSignInIntentBuilder(): SignInIntentBuilder = SignInIntentBuilder()

    inner class SignInIntentBuilder internal constructor() {
        // The providers are ignored, unlike FirebaseUI, which offers each one on its sign-in
        // screen.
        fun setAvailableProviders(idpConfigs: List<IdpConfig>): SignInIntentBuilder = this

        fun build(): Intent {
            // Like FirebaseUI, which reads the application context from FirebaseApp.
            val context = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null) as Context
            return Intent(context, KickoffActivity::class.java)
        }
    }

    class IdpConfig private constructor() {

        class GoogleBuilder {
            fun build(): IdpConfig = IdpConfig()
        }
    }

    companion object {
        private val instance = AuthUI()

        @JvmStatic
        fun getInstance(): AuthUI = instance
    }
}
