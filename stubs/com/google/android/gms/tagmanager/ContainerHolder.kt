// Stand-in for Google Tag Manager's ContainerHolder (play-services-tagmanager is not served): holds
// the container read from the default container raw resource; refresh reads it again.
package com.google.android.gms.tagmanager

import android.content.Context
import androidx.annotation.RawRes
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status
import org.json.JSONObject

class ContainerHolder internal constructor(
    private val context: Context,
    @RawRes private val defaultContainerResourceId: Int
) : Result {

    var container: Container = load()
        private set

    fun refresh() {
        container = load()
    }

    /**
     * Always success here; the SDK can report a failed load.
     */
    override fun getStatus(): Status = Status.RESULT_SUCCESS

    private fun load() = Container(JSONObject(
        context.resources.openRawResource(defaultContainerResourceId).bufferedReader().use { it.readText() }
    ))
}
