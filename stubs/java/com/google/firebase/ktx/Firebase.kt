// Stand-in for the Firebase Cloud Messaging SDK (not served by any registry here); only the members this app calls.
package com.google.firebase.ktx

/** Entry point of Firebase's Kotlin extensions, such as Firebase.messaging. */
object Firebase
