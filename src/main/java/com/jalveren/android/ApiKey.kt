/*
 * Request body that Gson serializes to JSON when an assessment session is created.
 */
package com.jalveren.android

data class ApiKey(val key: String? = null)
