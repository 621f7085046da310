// Stand-in for Google Tag Manager's Container (play-services-tagmanager is not served): the values
// of a container, key -> value.
package com.google.android.gms.tagmanager

import org.json.JSONObject

class Container internal constructor(private val values: JSONObject) {

    /** Null when the container has no such key. */
    fun getString(key: String): String? = if (values.isNull(key)) null else values.getString(key)

    /** 0 when the container has no such key. */
    fun getLong(key: String): Long = values.optLong(key)
}
