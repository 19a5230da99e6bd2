// Stand-in for Firebase Cloud Messaging, a push service: its client gets tokens and messages only from
// Google's servers, which can't be reached here. Only the members this app calls.
package com.google.firebase.messaging.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

val Firebase.messaging: FirebaseMessaging
    get() = FirebaseMessaging.getInstance()
