// Stand-in for the Kotlin Android Extensions accessors (the removed kotlinx.android.synthetic
// compiler plugin) of layout/flights_price_breakdown.xml: a property per view the code uses, looked up by id
// on a View inflated from that layout.
package kotlinx.android.synthetic.main.flights_price_breakdown.view

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import gr.elnovan.android.common.R

val View.adultRow: LinearLayout
    get() = findViewById(R.id.adultRow)

val View.adultNum: TextView
    get() = findViewById(R.id.adultNum)

val View.adultPrice: TextView
    get() = findViewById(R.id.adultPrice)

val View.childrenRow: LinearLayout
    get() = findViewById(R.id.childrenRow)

val View.childrenNum: TextView
    get() = findViewById(R.id.childrenNum)

val View.childrenPrice: TextView
    get() = findViewById(R.id.childrenPrice)

val View.infantsRow: LinearLayout
    get() = findViewById(R.id.infantsRow)

val View.infantNum: TextView
    get() = findViewById(R.id.infantNum)

val View.infantPrice: TextView
    get() = findViewById(R.id.infantPrice)

val View.ticketsCostRow: LinearLayout
    get() = findViewById(R.id.ticketsCostRow)

val View.ticketsCostLabel: TextView
    get() = findViewById(R.id.ticketsCostLabel)

val View.ticketsCost: TextView
    get() = findViewById(R.id.ticketsCost)

val View.serviceFeeRow: LinearLayout
    get() = findViewById(R.id.serviceFeeRow)

val View.serviceFeeLabel: TextView
    get() = findViewById(R.id.serviceFeeLabel)

val View.serviceFee: TextView
    get() = findViewById(R.id.serviceFee)

val View.baggageFeeRow: LinearLayout
    get() = findViewById(R.id.baggageFeeRow)

val View.baggageFee: TextView
    get() = findViewById(R.id.baggageFee)

val View.delayedBaggageFeeRow: LinearLayout
    get() = findViewById(R.id.delayedBaggageFeeRow)

val View.delayedBaggageFee: TextView
    get() = findViewById(R.id.delayedBaggageFee)

val View.cancellationWaiverFeeRow: LinearLayout
    get() = findViewById(R.id.cancellationWaiverFeeRow)

val View.cancellationWaiverFee: TextView
    get() = findViewById(R.id.cancellationWaiverFee)

val View.supportPackageFeeRow: LinearLayout
    get() = findViewById(R.id.supportPackageFeeRow)

val View.supportPackageFee: TextView
    get() = findViewById(R.id.supportPackageFee)

val View.airlineFeeRow: LinearLayout
    get() = findViewById(R.id.airlineFeeRow)

val View.airlineFee: TextView
    get() = findViewById(R.id.airlineFee)

val View.supplierCCFeeRow: LinearLayout
    get() = findViewById(R.id.supplierCCFeeRow)

val View.supplierCCFee: TextView
    get() = findViewById(R.id.supplierCCFee)

val View.cardClearanceRow: LinearLayout
    get() = findViewById(R.id.cardClearanceRow)

val View.cardClearanceFee: TextView
    get() = findViewById(R.id.cardClearanceFee)

val View.creditCardFeeRow: LinearLayout
    get() = findViewById(R.id.creditCardFeeRow)

val View.creditCardFee: TextView
    get() = findViewById(R.id.creditCardFee)

val View.paymentMethodFeeRow: LinearLayout
    get() = findViewById(R.id.paymentMethodFeeRow)

val View.paymentMethodFee: TextView
    get() = findViewById(R.id.paymentMethodFee)

val View.agentServiceFeeRow: LinearLayout
    get() = findViewById(R.id.agentServiceFeeRow)

val View.agentServiceFee: TextView
    get() = findViewById(R.id.agentServiceFee)

val View.flexibleTicketFeeRow: LinearLayout
    get() = findViewById(R.id.flexibleTicketFeeRow)

val View.flexibleTicketFee: TextView
    get() = findViewById(R.id.flexibleTicketFee)

val View.insuranceContractFeeRow: LinearLayout
    get() = findViewById(R.id.insuranceContractFeeRow)

val View.insuranceContractFeeLabel: TextView
    get() = findViewById(R.id.insuranceContractFeeLabel)

val View.insuranceContractFee: TextView
    get() = findViewById(R.id.insuranceContractFee)

val View.totalPrice: TextView
    get() = findViewById(R.id.totalPrice)
