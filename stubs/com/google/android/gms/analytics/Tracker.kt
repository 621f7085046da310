// Stand-in for Google Analytics' Tracker: keeps the fields set on it and the hits sent through it, in memory; sends nothing.
package com.google.android.gms.analytics

class Tracker internal constructor(trackingId: String) {

    internal val fields = mutableMapOf("&tid" to trackingId)

    fun set(key: String, value: String?) {
        if (value != null) fields[key] = value else fields.remove(key)
    }

    fun setScreenName(screenName: String?) = set("&cd", screenName)

    /**
     * Ignored here; no advertising id is added to hits.
     */
    fun enableAdvertisingIdCollection(enabled: Boolean) {}

    /** Each hit sent, with the tracker's fields, oldest first. */
    internal val hits = mutableListOf<Map<String, String>>()

    fun send(params: Map<String, String>) {
        hits += fields + params
    }
}
