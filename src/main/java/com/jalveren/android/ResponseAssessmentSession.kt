/*
 * Gson target for the session reply; its assessment_session object is returned to the caller.
 */
package com.jalveren.android

data class ResponseAssessmentSession(val assessment_session: AssessmentSession)
