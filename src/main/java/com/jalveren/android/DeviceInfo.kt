/*
 * Gathers device facts once at construction, and Gson serializes them into the fingerprint request
 * body. The UDID field may be null if its file cannot be written or read.
 */
package com.jalveren.android

import android.content.Context
import android.os.Build
import android.view.WindowManager
import java.util.Locale

class DeviceInfo(ctxt: Context) {

    internal var udid: String? = UDID.get(ctxt)
    internal var language: String = Locale.getDefault().language
    internal var os_version: String = Build.VERSION.RELEASE
    internal var device_name: String = Build.DEVICE
    internal var model: String = Build.MODEL
    private val screensize: String = ctxt.run {
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        with(display) {
            // Built from the default display's pixel size, for example 1080x2340.
            width.toString() + "x" + height
        }
    }
}
