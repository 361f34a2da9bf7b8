// Stands in for com.google.firebase.auth.FirebaseUser (Firebase Auth, not on the classpath): the signed-in
// user's profile; FirebaseAuth's stand-in never has one.
package com.google.firebase.auth

import android.net.Uri

abstract class FirebaseUser {
    abstract val displayName: String?
    abstract val email: String?
    abstract val photoUrl: Uri?
}
