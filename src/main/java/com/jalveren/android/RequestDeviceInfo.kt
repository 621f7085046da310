/*
 * Nests device info under a device key in the fingerprint request's JSON body.
 */
package com.jalveren.android

import android.content.Context

class RequestDeviceInfo(ctxt: Context) {
    internal var device = DeviceInfo(ctxt)
}
