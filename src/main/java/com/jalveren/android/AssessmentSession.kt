/*
 * Carries the session id that the device fingerprint request sends as sid.
 */
package com.jalveren.android

data class AssessmentSession(var id: String? = null)
