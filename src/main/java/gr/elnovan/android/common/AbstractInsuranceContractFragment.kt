/*
 * Shows one insurance contract in a form fragment: its name, document links, covered benefits and
 * contact notes. Subclasses supply the contract through the abstract property, and flags from the
 * fragment arguments choose the wording and what is visible. The whole view is filled in one pass
 * when it is created. Coverages and notes are built as HTML strings and converted before display.
 */
package gr.elnovan.android.common

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import gr.elnovan.android.extensions.fragment.booleanInArgs
import gr.elnovan.android.extensions.fragment.setOnClickGoToUrlOrGone
import gr.elnovan.android.extensions.text.fromHtml
import gr.elnovan.android.extensions.view.linkifyCSPhoneAndEmail
import gr.elnovan.android.extensions.view.setHtmlText
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.forms.FormFragment
import gr.elnovan.android.money.isGlobalCurrency

abstract class AbstractInsuranceContractFragment<C : InsuranceContract<*>> : FormFragment() {
    /**
     * Read from the fragment arguments under the given key and false when absent; it switches the
     * notes between the flights wording and the reservation-details wording.
     */
    protected var isInFlights by booleanInArgs("inFlights", false)
    protected var hasStatusSuccess by booleanInArgs("statusSuccess", false)
    protected var showLinks by booleanInArgs("showLinks", false)

    /**
     * Looked up on the hosting activity on every read, falling back to an empty sequence when no
     * such activity is attached.
     */
    private val mondialPhone: CharSequence
        get() = pdActivity?.mondialPhone ?: ""
    private val mondialEmail: CharSequence
        get() = pdActivity?.mondialEmail ?: ""

    init {
        layoutId = R.layout.insurance_contract
    }

    abstract var contract: C?

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadInsuranceContract(contract)
    }

    private fun loadInsuranceContract(contract: InsuranceContract<*>?) {
        val hasContract = contract != null
        // The disclaimer needs both a contract and a successful status, and is then shown only
        // when isGlobalCurrency("EUR") returns false.
        val showDisclaimer = hasContract && hasStatusSuccess
        (requireView().findViewById(R.id.insuranceCurrencyDisclaimer) as TextView?).setVisibleIf(showDisclaimer && !isGlobalCurrency("EUR"))

        // Returning after the disclaimer is set means a missing contract still leaves that view
        // hidden.
        if (!hasContract) return

        (requireView().findViewById(R.id.insuranceName) as TextView?)!!.text = contract!!.getName(context)

        (requireView().findViewById(R.id.insuranceLinks) as LinearLayout?).setVisibleIf(showLinks)
        setOnClickGoToUrlOrGone(requireView().findViewById(R.id.insuranceCertificate) as TextView?, contract.certificateUrl)
        setOnClickGoToUrlOrGone(requireView().findViewById(R.id.insuranceAttestation) as TextView?, contract.attestationUrl)
        setOnClickGoToUrlOrGone(requireView().findViewById(R.id.insuranceTerms) as TextView?, contract.termsUrl)

        loadInsuranceCoverages(contract)

        (requireView().findViewById(R.id.insuranceNotes) as TextView?)!!.text = getInsuranceNotes(contract)
        (requireView().findViewById(R.id.insuranceNotes) as TextView?).linkifyCSPhoneAndEmail()
    }

    private fun getInsuranceNotes(contract: InsuranceContract<*>?): CharSequence? {
        val insuranceNotes = StringBuilder()
        // Copied into locals so each activity lookup runs once per build.
        val mondialPhone = mondialPhone
        val mondialEmail = mondialEmail

        // The attestation wording is used only when needsAttestation is true; a null contract or
        // flag gives the plain wording, followed by two line breaks and the terms-and-contact
        // text.
        if (isInFlights) {
            insuranceNotes
                    .append(getString(if (contract?.needsAttestation == true) R.string.insurance_cover_by_mondial_attestation else R.string.insurance_cover_by_mondial))
                    .append("<br/><br/>")
                    .append(getString(R.string.read_terms_contact_mondial, mondialPhone, mondialEmail))
        } else {
            insuranceNotes.append(getString(R.string.insurance_cover_by_mondial_reservation_details, "Mondial Assistance", mondialPhone, mondialEmail))
        }
        // The builder holds HTML markup, such as the breaks above, so it is converted to styled
        // text here.
        return insuranceNotes.fromHtml()
    }

    private fun loadInsuranceCoverages(contract: InsuranceContract<*>?) {
        contract ?: return

        // Coverages are checked in the fixed order below; for example, a contract covering only
        // Cancellation with info X yields one list item with its label, a colon and X in bold.
        val htmltxt = StringBuilder("<ul>")
        loadInsuranceCoverage(contract, htmltxt, "MedicalAssistance24", R.string.selected_MedicalAssistance24)
        loadInsuranceCoverage(contract, htmltxt, "RepatriationExpenses", R.string.selected_RepatriationExpenses)
        loadInsuranceCoverage(contract, htmltxt, "MedicalHospitalizationExpenses", R.string.selected_MedicalHospitalizationExpenses)
        loadInsuranceCoverage(contract, htmltxt, "BaggageLossDamage", R.string.selected_BaggageLossDamage)
        loadInsuranceCoverage(contract, htmltxt, "PersonalAccident", R.string.selected_PersonalAccident)
        loadInsuranceCoverage(contract, htmltxt, "CashTransfer", R.string.selected_CashTransfer)
        loadInsuranceCoverage(contract, htmltxt, "Cancellation", R.string.selected_Cancellation)
        htmltxt.append("<strong>")
        loadInsuranceCoverage(contract, htmltxt, "RequiredForVisa", R.string.selected_RequiredForVisa)
        htmltxt.append("</strong>")
        htmltxt.append("</ul>")
        (requireView().findViewById(R.id.insuranceCoverages) as TextView?).setHtmlText(htmltxt)
    }

    /**
     * Adds an item only when the contract reports the coverage and also returns a non-null object
     * for it; null or empty info leaves just the label.
     */
    private fun loadInsuranceCoverage(insuranceContract: InsuranceContract<*>, html: java.lang.StringBuilder?, coverage: String, @StringRes id: Int) {
        if (insuranceContract.hasCoverage(coverage)) {
            val insurancebenefit: Coverage? = insuranceContract.getCoverage(coverage)
            if (insurancebenefit != null) {
                html?.append("<li>")?.append(getString(id))
                val info: CharSequence? = insurancebenefit.getInfo(context)
                if (!info.isNullOrEmpty()) {
                    html?.append(": <strong>")?.append(info)?.append("</strong>")
                }
                html?.append("</li>")
            }
        }
    }
}
