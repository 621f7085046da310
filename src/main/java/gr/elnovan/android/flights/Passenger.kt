package gr.elnovan.android.flights

import android.content.Context
import gr.elnovan.android.common.BaggageOption
import gr.elnovan.android.common.CommonPassenger
import gr.elnovan.android.common.ExtraBaggageSelector
import gr.elnovan.android.common.FlightsPassenger
import gr.elnovan.android.datetime.DateTime
import gr.elnovan.android.datetime.Iso8601DateTime
import gr.elnovan.android.datetime.toIso8601DateTime
import gr.elnovan.android.extensions.context.getString

/**
 * Passenger data for a flight booking; property names start with capitals and the transient cache
 * is excluded from serialization.
 */
class Passenger(
    var BirthDate: Iso8601DateTime? = null,
    var Gender: String? = null,
    val PassengerType: String = "ADT",
    var Firstname: String? = null,
    var Surname: String? = null,
    val FrequentFlyerNumber: String? = null,
    val TravelDocument: TravelDocument? = null,
    val Ancillaries: Ancillaries? = null,
    val Passport: String? = null,
    val PassportExpirationDate: Iso8601DateTime? = null,
    val PassportIssuingCountry: String? = null,
    val PassportNationality: String? = null,
    val SelectedAssistanceOptions: String? = null,
    val SelectedSeatingOptions: String? = null,
    val SelectedMealOptions: String? = null,
    val InfantMealOption: Boolean = false
) : FlightsPassenger, Comparable<Passenger>,
    ExtraBaggageSelector<Trip, Passenger> {

    /**
     * Cached localized type name, filled lazily by getType; never reset, so a later locale change
     * keeps the old name.
     */
    @Transient
    private var mType: String? = null

    /**
     * Builds a passenger from the values entered in the given form, including the selected
     * outbound and return baggage options.
     */
    constructor(form: PassengerForm) : this(
        BirthDate = if (form.isDobRequired) form.dob.toIso8601DateTime() else null,
        Gender = form.gender,
        Surname = form.lastName,
        Firstname = form.firstName,
        PassengerType = form.type ?: "ADT",
        FrequentFlyerNumber = form.freqFlyerNo,
        TravelDocument = if (form.mTravelDoc != null) TravelDocument(
            form.mDocType,
            form.mDocNumber,
            form.docIssueDate.toIso8601DateTime(),
            form.docExpDate.toIso8601DateTime(),
            form.mDocCountry,
            form.mDocNation
        ) else null,
        Ancillaries = Ancillaries(Baggages(ArrayList()))
    ) {
        // Outbound first, then return; default options are skipped, so the list may hold zero, one
        // or two entries.
        addBaggageOption(form.outBaggageOption)
        addBaggageOption(form.retBaggageOption)
    }

    // Default options are not stored as selected baggage
    private fun addBaggageOption(option: Option?) {
        // Ancillaries is always non-null in the form constructor, so a non-default option is
        // always kept there.
        if (option != null && !option.isDefault) {
            Ancillaries?.Baggages?.Options?.add(option)
        }
    }

    override val firstName: String?
        get() = Firstname

    override val lastName: String?
        get() = Surname

    override val dob: DateTime?
        get() = BirthDate

    /**
     * [ExtraBaggageSelector] implementation. Looks through the selected extra baggage of this
     * passenger for one that has the same id as any of the trip's available extra baggage and
     * returns the union of the two.
     * @param trip the trip whose available extra baggage is searched.
     * @param passenger the passenger that this selection refers to; for any other passenger than
     * this one, null is returned.
     * @return the union of the first matching baggage options, or null if none matches.
     */
    override fun getExtraBaggageFor(trip: Trip?, passenger: Passenger?): BaggageOption? {
        // Identity check: only this exact instance matches, not an equal copy.
        if (passenger !== this || trip == null) {
            return null
        }
        // First selected option with any same-id available option wins; later matches are ignored.
        selectedExtraBaggage.forEach { selected ->
            val available = trip.availableExtraBaggage.filter { selected.hasSameIdAs(it) }
            if (!available.isNullOrEmpty())
                return selected.union(available.first())
        }
        return null
    }

    override val age: Int
        get() {
            // Falls back to a fixed age per type when the shared rule gives none, e.g. an infant
            // with no birth date counts as 1.
            val age = super.age
            return age ?: when {
                isAdult -> 35
                isChild -> 8
                else -> 1
            }
        }

    val isAdult: Boolean
        get() = PassengerType == "ADT"

    val isChild: Boolean
        get() = PassengerType == "CHD"

    val isInfant: Boolean
        get() = PassengerType == "INF"

    /**
     * Not to be confused with [FlightsPassenger.getType], this returns the type of passenger (ADT, CHD, INF).
     */
    override val type: String?
        get() = PassengerType

    override val isMale: Boolean get() {
        return Gender == "M"
    }

    override val isFemale: Boolean get() {
        return Gender == "F"
    }

    /**
     * Returns a fresh copy each call, so callers adding to it don't change this passenger's
     * options.
     */
    override val selectedExtraBaggage: List<BaggageOption>
        get() {
            val list = ArrayList<BaggageOption>()
            if (Ancillaries?.Baggages?.Options != null) {
                list.addAll(Ancillaries.Baggages.Options)
            }
            return list
        }

    override val hasExtraBaggageAdded: Boolean
        get() = selectedExtraBaggage.any { it.isAdded }

    /**
     * Checks if this passenger has purchased extra baggage.
     * @return true if any of the [selectedExtraBaggage]
     * has [BaggageOption.isBooked] returning true, else false.
     */
    override val hasExtraBaggagePurchased: Boolean
        get() = selectedExtraBaggage.any { it.isBooked }

    /**
     * Checks if any of the selected extra baggage of this passenger has failed.
     * @return true if any of the [selectedExtraBaggage]
     * has [BaggageOption.isFailed] returning true, else false.
     */
    override val anyExtraBaggageFailed: Boolean
        get() = selectedExtraBaggage.any { it.isFailed }

    /**
     * Empties the list in place; the Ancillaries holder itself stays.
     */
    fun removeAncillaries() {
        Ancillaries?.Baggages?.Options?.clear()
    }

    /**
     * Gets the passenger type name in the current locale's language, falling back to the
     * passenger type code. The result is cached after the first call.
     * @param context a context used to look up the name.
     * @return the display friendly name of the passenger type, for the current language.
     */
    override fun getType(context: Context?): String? {
        // The first context passed decides the cached name; later calls ignore their context.
        if (mType == null) {
            // Resource name is "flights_" plus the type code, e.g. "flights_CHD"; if no string is
            // found the raw code is shown.
            mType = context.getString("flights_" + PassengerType) ?: PassengerType
        }
        return mType
    }

    /**
     * Converts this passenger to a [gr.elnovan.android.common.CommonPassenger].
     * @return this passenger as a common passenger.
     */
    fun toCommonPassenger(): CommonPassenger {
        return CommonPassenger(firstName, lastName, dob, isMale, isFemale)
    }

    /**
     * Orders adults before children before infants. Unknown types compare as 1 both ways, so the
     * order is not symmetric for them.
     */
    override fun compareTo(other: Passenger): Int {
        return if (isAdult && !other.isAdult || isChild && other.isInfant) -1
        else if (PassengerType == other.PassengerType) 0 else 1
    }

    /**
     * No e-ticket numbers are kept on this passenger.
     */
    override val eTicketNumbers: Collection<String>?
        get() = null

    /**
     * Not implemented, returns null always.
     */
    override val id: CharSequence?
        get() = null
}
