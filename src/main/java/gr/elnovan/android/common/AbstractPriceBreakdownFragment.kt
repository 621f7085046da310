/*
 * Fills the flight price breakdown layout from a passenger counter, a price breakdown and an
 * optional insurance contract, all supplied by subclasses through the three abstract properties.
 * The fill runs once the view exists and again whenever a currency is chosen. It does nothing
 * until both counter and breakdown are set. Each row's visibility follows from its amount:
 * per-passenger rows need a count and a positive unit price, and each fee row needs either a
 * non-zero or a positive amount.
 */
package gr.elnovan.android.common

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes

import gr.elnovan.android.extensions.fragment.getQuantityString
import gr.elnovan.android.extensions.text.localeFormat
import gr.elnovan.android.extensions.view.setPrice
import gr.elnovan.android.extensions.view.setVisibleIf
import gr.elnovan.android.forms.FormFragment
import gr.elnovan.android.money.isNegative
import gr.elnovan.android.money.isNotZero
import gr.elnovan.android.money.isPositive
import gr.elnovan.android.money.isZero

import kotlinx.android.synthetic.main.flights_price_breakdown.view.*

abstract class AbstractPriceBreakdownFragment
    <out P : PassengerTypeCounter, out B : FlightsPriceBreakdown, out I : InsuranceContract<*>>
    : FormFragment()
{
    // @UnsafeVariance lets these settable properties use the covariant type parameters, which
    // Kotlin would otherwise reject in the setter's in-position.
    abstract var passengerTypeCounter: @UnsafeVariance P?
    abstract var priceBreakdown: @UnsafeVariance B?
    abstract var insuranceContract: @UnsafeVariance I?

    init
    {
        // Set before the view is created, so the inflated layout is the one whose synthetic ids
        // the fill below reads.
        layoutId = R.layout.flights_price_breakdown
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super so the layout is already inflated and view is non-null for the view!!
        // calls.
        setCostViews()
    }


    private fun setCostViews()
    {
        // Reads counter and breakdown at call time; the insurance contract is read separately
        // inside the fill.
        setCostViews(passengerTypeCounter, priceBreakdown)
    }

    private fun setCostViews(passengerTypeCounter: PassengerTypeCounter?,
                             priceBreakdown: FlightsPriceBreakdown?)
    {
        // Without either input there is nothing to price, so the views keep whatever they last
        // showed.
        if (passengerTypeCounter == null
                || priceBreakdown == null)
            return


        // Adults

        val adultCount = passengerTypeCounter.adultCount
        val pricePerAdult = priceBreakdown.pricePerAdult

        // The row appears only with at least one adult and a positive unit price; e.g. 2 adults at
        // 50 show the row with 100 below, while 0 adults or a zero price hide it.
        view!!.adultRow.setVisibleIf(adultCount > 0 && pricePerAdult.isPositive)
        // The label is the fragment's adults text followed by × and the count, e.g. the adults
        // text then "× 2".
        view!!.adultNum.setLabel(R.string.adults, adultCount)
        view!!.adultPrice.setPrice(pricePerAdult * adultCount)

        // Children

        val childrenCount = passengerTypeCounter.childrenCount
        val pricePerChild = priceBreakdown.pricePerChild

        view!!.childrenRow.setVisibleIf(childrenCount > 0 && pricePerChild.isPositive)
        view!!.childrenNum.setLabel(R.string.children, childrenCount)
        view!!.childrenPrice.setPrice(pricePerChild * childrenCount)

        // Infants

        val infantCount = passengerTypeCounter.infantCount
        val pricePerInfant = priceBreakdown.pricePerInfant

        view!!.infantsRow.setVisibleIf(infantCount > 0 && pricePerInfant.isPositive)
        view!!.infantNum.setLabel(R.string.infants, infantCount)
        view!!.infantPrice.setPrice(pricePerInfant * infantCount)


        // Bundle Tickets cost

        val showTicketsCost = pricePerAdult.isZero
                && pricePerChild.isZero
                && pricePerInfant.isZero

        // The plural count for the label sums all passenger types, e.g. 2 + 1 + 1 = 4 tickets.
        val ticketsCount = (passengerTypeCounter.adultCount
                + passengerTypeCounter.childrenCount
                + passengerTypeCounter.infantCount)

        // Shown only when all three per-passenger prices are zero, a case in which every per-type
        // row above is hidden, so the bundled row and the per-type rows never appear together.
        view!!.ticketsCostRow.setVisibleIf(showTicketsCost)

        view!!.ticketsCostLabel.text = getQuantityString(
                R.plurals.tickets_cost, ticketsCount
        )

        val ticketsCost = priceBreakdown.ticketsCost
        view!!.ticketsCost.setPrice(ticketsCost)

        // Service fee

        val serviceFeeOrWebDiscount = priceBreakdown.serviceFeeOrWebDiscount

        // Checked for non-zero rather than positive, so a negative amount also shows, and the
        // label below then switches to the discount text.
        view!!.serviceFeeRow.setVisibleIf(serviceFeeOrWebDiscount.isNotZero)
        view!!.serviceFee.setPrice(serviceFeeOrWebDiscount)
        view!!.serviceFeeLabel.setText(
                if (serviceFeeOrWebDiscount.isNegative) R.string.discount else R.string.service_fee
        )

        // Baggage fee

        val baggageFee = priceBreakdown.baggageFee

        // Any non-zero amount is shown, negatives included, as with the delayed baggage,
        // cancellation waiver and support package fees; the fees from the airline fee onward need
        // a positive amount.
        view!!.baggageFeeRow.setVisibleIf(baggageFee.isNotZero)
        view!!.baggageFee.setPrice(baggageFee)

        // Insurance

        setInsuranceFee(passengerTypeCounter, priceBreakdown, insuranceContract)

        // Delayed baggage fee

        val delayedBaggageFee = priceBreakdown.delayedBaggageFee

        view!!.delayedBaggageFeeRow.setVisibleIf(delayedBaggageFee.isNotZero)
        view!!.delayedBaggageFee.setPrice(delayedBaggageFee)

        // Cancellation waiver fee

        val cancellationWaiverFee = priceBreakdown.cancellationWaiverFee

        view!!.cancellationWaiverFeeRow.setVisibleIf(cancellationWaiverFee.isNotZero)
        view!!.cancellationWaiverFee.setPrice(cancellationWaiverFee)

        // Flight support package fee

        val supportPackageFee = priceBreakdown.supportPackageFee

        view!!.supportPackageFeeRow.setVisibleIf(supportPackageFee.isNotZero)
        view!!.supportPackageFee.setPrice(supportPackageFee)


        // Airline Fee

        val airlineFee = priceBreakdown.airlineFee

        view!!.airlineFeeRow.setVisibleIf(airlineFee.isPositive)
        view!!.airlineFee.setPrice(airlineFee)

        // Supplier Credit Card Fee

        val supplierCreditCardFee = priceBreakdown.supplierCreditCardFee

        view!!.supplierCCFeeRow.setVisibleIf(supplierCreditCardFee.isPositive)
        view!!.supplierCCFee.setPrice(supplierCreditCardFee)

        // Card Clearance Fee

        val cardClearanceFee = priceBreakdown.cardClearanceFee

        view!!.cardClearanceRow.setVisibleIf(cardClearanceFee.isPositive)
        view!!.cardClearanceFee.setPrice(cardClearanceFee)

        // Credit Card Fee

        val creditCardFee = priceBreakdown.creditCardFee

        view!!.creditCardFeeRow.setVisibleIf(creditCardFee.isPositive)
        view!!.creditCardFee.setPrice(creditCardFee)

        // Payment Method Fee

        val paymentMethodFee = priceBreakdown.paymentMethodFee

        view!!.paymentMethodFeeRow.setVisibleIf(paymentMethodFee.isPositive)
        view!!.paymentMethodFee.setPrice(paymentMethodFee)

        // Agent Service Fee

        val agentServiceFee = priceBreakdown.agentServiceFee

        view!!.agentServiceFeeRow.setVisibleIf(agentServiceFee.isPositive)
        view!!.agentServiceFee.setPrice(agentServiceFee)

        // Flexible Tickets Fee

        val flexibleTicketFee = priceBreakdown.flexibleTicketFee

        view!!.flexibleTicketFeeRow.setVisibleIf(flexibleTicketFee.isPositive)
        view!!.flexibleTicketFee.setPrice(flexibleTicketFee)

        // Total cost

        val totalCost = priceBreakdown.totalCost
        // The total comes straight from the breakdown and is not summed from the rows shown above.
        view!!.totalPrice.setPrice(totalCost)
    }

    private fun setInsuranceFee(counter: PassengerTypeCounter,
                                priceBreakdown: FlightsPriceBreakdown,
                                insuranceContract: InsuranceContract<*>?)
    {
        val insuranceContractFee = priceBreakdown.insuranceContractFee
        // Requires a contract that is paid or issued and a non-zero fee; a contract that is
        // neither hides the row even when the breakdown carries a fee.
        val showInsuranceFee = insuranceContract != null
                && (insuranceContract.isPaid || insuranceContract.isIssued)
                && insuranceContractFee.isNotZero

        // Visibility is set on every call, but the amount and label are only updated while the row
        // is shown.
        view!!.insuranceContractFeeRow.setVisibleIf(showInsuranceFee)

        if (showInsuranceFee)
        {
            view!!.insuranceContractFee.setPrice(insuranceContractFee)

            val passengerCount = counter.adultCount + counter.childrenCount + counter.infantCount

            // With 3 passengers the times-pax text is used with count 3; with 1 the plain text is
            // used and the extra count argument is ignored by the formatter.
            val insuranceLabelRes = if (passengerCount > 1)
                R.string.name_insurance_times_pax else R.string.name_insurance

            val insuranceLabel = getString(
                    insuranceLabelRes, insuranceContract!!.getName(context), passengerCount
            )

            view!!.insuranceContractFeeLabel.setText(insuranceLabel)
        }
    }

    // The nullable receiver lets the call pass a view absent from the layout; getText with an id
    // resolves to the fragment's resource lookup, since TextView has no such overload.
    private fun TextView?.setLabel(@StringRes labelId: Int, count: Int)
    {
        if (this != null)
            text = "%s × %d".localeFormat(getText(labelId), count)
    }




    override fun onCurrencySelected(currencyCode: String)
    {
        // Re-runs the whole fill so every amount passes through setPrice again after the currency
        // change.
        setCostViews()
    }
}
