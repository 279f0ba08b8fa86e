// Stand-in for com.google.firebase.firestore.auth.User (Cloud Firestore): the signed-in user whose
// credentials the client uses; a null uid is the unauthenticated user.
package com.google.firebase.firestore.auth

class User(@JvmField val uid: String?)
