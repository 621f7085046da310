// Stand-in for Google Tag Manager (play-services-tagmanager is not served): no network; a container
// is loaded from its default container raw resource, a JSON object of key -> value.
package com.google.android.gms.tagmanager

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.RawRes
import com.google.android.gms.common.api.ResultCallback

class TagManager private constructor(private val context: Context) {

    /**
     * containerId is ignored here; the SDK uses it to fetch a saved or network container.
     */
    fun loadContainerPreferNonDefault(containerId: String, @RawRes defaultContainerResourceId: Int) =
        PendingContainerHolder(context, defaultContainerResourceId)

    /**
     * The load result: the callback gets the holder later on the main looper, as from the SDK.
     */
    class PendingContainerHolder internal constructor(
        private val context: Context,
        @RawRes private val defaultContainerResourceId: Int
    ) {
        fun setResultCallback(callback: ResultCallback<ContainerHolder>) {
            Handler(Looper.getMainLooper()).post {
                callback.onResult(ContainerHolder(context, defaultContainerResourceId))
            }
        }
    }

    companion object {
        private var instance: TagManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): TagManager =
            instance ?: TagManager(context.applicationContext).also { instance = it }
    }
}
