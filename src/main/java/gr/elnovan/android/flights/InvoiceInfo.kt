/*
 * Holds company invoice details, built directly or from an InvoiceInfoForm; only Country is
 * public.
 */
package gr.elnovan.android.flights

/* Company invoice details */
data class InvoiceInfo(
    private val CompanyName: String? = null,
    private val Profession: String? = null,
    private val AFM: String? = null,  // Company tax number
    private val DOY: String? = null,  // Company tax office
    private val CompanyCity: String? = null,
    private val CompanyAddress: String? = null,
    val Country: String? = null
) {
    /**
     * Maps form fields to these properties, for example taxNumber to AFM, taxOffice to DOY and
     * countryIso2 to Country.
     */
    constructor(form: InvoiceInfoForm) : this(
        CompanyName = form.companyName,
        Profession = form.profession,
        AFM = form.taxNumber,
        DOY = form.taxOffice,
        CompanyCity = form.city,
        CompanyAddress = form.address,
        Country = form.countryIso2
    )
}
