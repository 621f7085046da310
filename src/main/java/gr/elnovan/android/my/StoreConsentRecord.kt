/*
 * A consent record tied to one user id.
 */
package gr.elnovan.android.my

class StoreConsentRecord(
    val user_id: String,
    type: String?,
    status: Boolean?,
    localizationSettings: LocalizationSettings?
) : ConsentRecord(type, status, localizationSettings) {

}
