// Stand-in for the Crashlytics SDK (not served by any registry): a kit that reports nothing.
package com.crashlytics.android

class Crashlytics {
    companion object {
        @JvmStatic
        fun setString(key: String, value: String?) {
        }
    }
}
