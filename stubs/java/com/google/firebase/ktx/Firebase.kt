// Stand-in for Firebase Cloud Messaging, a push service: its client gets tokens and messages only from
// Google's servers, which can't be reached here. Only the members this app calls.
package com.google.firebase.ktx

/** Entry point of Firebase's Kotlin extensions, such as Firebase.messaging. */
object Firebase
