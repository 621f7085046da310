/*
 * Loads a Tag Manager container into the shared containerHolder, holding containerOpenLock, and
 * does so only when no holder is stored yet. The result callback stores the holder and then calls
 * setFractionDigitsMap with container, so code that reads the container depends on that callback
 * having run.
 */
package gr.elnovan.android.extensions.context

import android.app.Application
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.tagmanager.ContainerHolder
import com.google.android.gms.tagmanager.TagManager
import gr.elnovan.android.money.setFractionDigitsMap

fun Application.openTagManagerContainer(containerId: String, rawId: Int) {
    synchronized(containerOpenLock) {
        if (containerHolder == null) {
            TagManager.getInstance(this).loadContainerPreferNonDefault(
                containerId,
                rawId
            ).setResultCallback(object : ResultCallback<ContainerHolder> {
                override fun onResult(holder: ContainerHolder) {
                    containerHolder = holder
                    setContainerRefreshPeriod()
                    setFractionDigitsMap(this@openTagManagerContainer.container)
                }
            })

        }
    }
}

// No periodic refresh is scheduled
private fun setContainerRefreshPeriod() {
}
