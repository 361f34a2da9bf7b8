// Stands in for com.google.firebase.auth.FirebaseAuth (Firebase Auth, not on the classpath): no user is
// ever signed in.
package com.google.firebase.auth

class FirebaseAuth private constructor() {

    val currentUser: FirebaseUser?
        get() = null

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
