// Stand-in for the device-assessment service (base URL jalveren_baseurl): sessions opened with the
// agency's key (data/config/agency.json, JalverenKey) and the device fingerprint sent for each;
// a reservation may carry only the id of a session that got its fingerprint.
package gr.elnovan.android.stubs.server

import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object AssessmentService {

    /** Session id to the device it assessed (null until the fingerprint arrives). */
    private val sessions = ConcurrentHashMap<String, JsonObject>()

    fun handle(request: Request): Any {
        if (request.method != "POST") throw HttpFailure(405, "Only POST is served")
        return when (request.segments) {
            listOf("assessment_sessions") -> createSession(request)
            listOf("d") -> fingerprint(request)
            else -> throw HttpFailure(404, "Unknown path")
        }
    }

    fun isAssessed(sessionId: String) = sessions[sessionId]?.has("device") == true

    private fun createSession(request: Request): Reply {
        val key = request.bodyJson().asJsonObject.string("key") ?: throw HttpFailure(400, "key is required")
        val agencyKey = BackendServer.data("config/agency.json").asJsonObject.getAsJsonObject("Base").string("JalverenKey")
        if (key != agencyKey) throw HttpFailure(401, "Unknown key")
        val id = UUID.randomUUID().toString()
        sessions[id] = JsonObject()
        val answer = mapOf("assessment_session" to mapOf("id" to id))
        return Reply(201, "application/json; charset=utf-8", BackendServer.gson.toJson(answer).toByteArray())
    }

    private fun fingerprint(request: Request): JsonObject {
        val sid = request.query["sid"] ?: throw HttpFailure(400, "sid is required")
        val session = sessions[sid] ?: throw HttpFailure(404, "Unknown session $sid")
        val device = request.bodyJson().asJsonObject.getAsJsonObject("device") ?: throw HttpFailure(400, "device is required")
        if (device.string("udid").isNullOrEmpty()) throw HttpFailure(400, "device.udid is required")
        session.add("device", device)
        return JsonObject().apply { addProperty("id", sid) }
    }
}
