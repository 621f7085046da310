/*
 * Wraps a mutable nullable URL whose toJson returns the raw string, not quoted JSON.
 */
package gr.elnovan.android.netrequests

class RedirectionUrl(var mUrl: String?) {
    fun toJson(): String {
        return mUrl ?: ""
    }
}
