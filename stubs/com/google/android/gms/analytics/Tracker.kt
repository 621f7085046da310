// Stand-in for Google Analytics' Tracker: keeps the fields set on it; sends no hits.
package com.google.android.gms.analytics

class Tracker internal constructor(trackingId: String) {

    private val fields = mutableMapOf("&tid" to trackingId)

    fun set(key: String, value: String?) {
        if (value != null) fields[key] = value else fields.remove(key)
    }

    fun setScreenName(screenName: String?) = set("&cd", screenName)

    fun enableAdvertisingIdCollection(enabled: Boolean) {}

    fun send(params: Map<String, String>) {}
}
