// Stand-in for Firebase's FirebaseInstanceId: one random token per process.
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {

    /**
     * Never null here; the SDK's token can be.
     */
    val token: String? = UUID.randomUUID().toString()

    companion object {
        private val sInstance by lazy { FirebaseInstanceId() }

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = sInstance
    }
}
