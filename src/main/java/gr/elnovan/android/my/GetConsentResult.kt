/*
 * Holds the consent records parsed from a GetConsentRequest response.
 */
package gr.elnovan.android.my

internal data class GetConsentResult(
        val records: List<GetConsentRecord>?
)
