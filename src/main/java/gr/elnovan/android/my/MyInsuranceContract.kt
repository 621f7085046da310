/*
 * Holds insurance contract data parsed from JSON and maps its raw snake_case fields onto the
 * common InsuranceContract properties. Each document link comes from the nested Documents object,
 * so every URL is null when documents is absent. The four status flags compare reservation_status
 * against the status constants, so at most one of them is true for any value, and a status string
 * outside the constants leaves all four false.
 */
package gr.elnovan.android.my

import gr.elnovan.android.common.InsuranceContract

/**
 * Unknown is represented by null, so it means that no status was received, not that an
 * unrecognised string arrived.
 */
val INSURANCE_STATUS_UNKNOWN: String? = null
const val INSURANCE_STATUS_PAID = "Paid"
const val INSURANCE_STATUS_ISSUED = "Issued"
const val INSURANCE_STATUS_FAILED = "Failed"

/**
 * Our DTO; makes serialization / deserialization of JSON into Objects easier.
 */
class MyInsuranceContract(private val localization_settings: LocalizationSettings? = null,
                          private val number: String? = null,
                          private val variant: String? = null,
                          private val commercial_name: String? = null,
                          override val coverages: Map<String, MyCoverage>? = null,
                          internal val documents: Documents? = null,
                          @get:InsuranceStatus
                          internal val reservation_status: String? = null,
                          private val needs_attestation: Boolean = false
) : InsuranceContract<MyCoverage>() {

    override val name: String?
        get() = commercial_name

    override val needsAttestation: Boolean
        get() = needs_attestation

    override val termsUrl: String?
        get() = documents?.terms_url

    override val certificateUrl: String?
        get() = documents?.certificate_url

    override val attestationUrl: String?
        get() = documents?.assistance_attestation_url

    override val isPaid: Boolean
        get() = INSURANCE_STATUS_PAID == reservation_status

    override val isIssued: Boolean
        get() = INSURANCE_STATUS_ISSUED == reservation_status

    override val isFailed: Boolean
        get() = INSURANCE_STATUS_FAILED == reservation_status

    /**
     * True only when reservation_status is null; a non-null string such as "Pending" is not
     * reported as unknown.
     */
    override val isUnknown: Boolean
        get() = INSURANCE_STATUS_UNKNOWN == reservation_status

    /**
     * With SOURCE retention the annotation only marks reservation_status in the source and has no
     * effect at run time.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class InsuranceStatus

    /**
     * Every link defaults to null, so a documents object missing any key still deserialises.
     */
    class Documents(val terms_url: String? = null, val certificate_url: String? = null, val assistance_attestation_url: String? = null)

}
