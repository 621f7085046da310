// Stand-in for the Fabric SDK (not served by any registry): starting the kits does nothing here.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    @JvmStatic
    fun with(context: Context, vararg kits: Any) {
    }
}
