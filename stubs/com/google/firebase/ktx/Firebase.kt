// Stand-in for com.google.firebase.ktx.Firebase (Firebase Android SDK, Kotlin extensions): the
// receiver of the Firebase.analytics / firestore / remoteConfig / crashlytics / functions accessors.
package com.google.firebase.ktx

object Firebase
