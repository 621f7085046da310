/*
 * Describes a GET for one aircraft type whose id is URL-encoded once, at construction, so the url
 * getter and any later read of equipmentId see the encoded form; Gson parses the body into an
 * Equipment.
 */
package gr.elnovan.android.flights

import android.content.Context
import com.google.gson.reflect.TypeToken
import gr.elnovan.android.datetime.weeks
import gr.elnovan.android.json.gson
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

internal class GetEquipmentRequest(context: Context?, equipmentId: String) : FlightsRequest<Equipment>(context) {
    val equipmentId: String
    public override val url: String
        get() = "${baseURL}/equipments/$equipmentId"

    public override fun convertToResult(responseBody: String): Equipment {
        val typeToken = object : TypeToken<Equipment?>() {}
        return gson.fromJson<Equipment?>(responseBody, typeToken.type) as Equipment
    }

    protected override val cacheDurationInner: Long
        get() = 4.weeks.inMillis

    public override val method: String
        get() = "GET"

    /**
     * URLEncoder applies form encoding, so "A 320" becomes "A+320" and "737/800" becomes
     * "737%2F800" before either enters the path.
     */
    init {
        var code = equipmentId
        try {
            code = URLEncoder.encode(code, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            // keep the raw id when the encoding is unavailable
        }
        this.equipmentId = code
    }
}
