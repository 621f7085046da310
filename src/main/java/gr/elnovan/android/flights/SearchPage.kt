package gr.elnovan.android.flights

import android.widget.AdapterView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

/**
 * Layout and text view shared by airline list items; the text id must exist inside this layout.
 */
@LayoutRes
internal val ITEM_LAYOUT_ID = R.layout.flights_airline_item
@IdRes
internal val ITEM_TEXT_ID = R.id.airline_name

private const val VIEW_TYPE_HEADER = 0
private const val VIEW_TYPE_AIRLINE = 1

private const val PREFILL_DEPARTURE = "departure"
private const val PREFILL_DESTINATION = "destination"

private const val FROM_ADAPTER_LIST = "fromAdapterList"
private const val TO_ADAPTER_LIST = "toAdapterList"

private const val INVALID_POSITION = AdapterView.INVALID_POSITION

/**
 * Total passenger cap; each type's cap of 8 is below it, so no single type can fill the whole
 * booking.
 */
const val MAX_PASSENGERS_NUM = 9
const val MAX_ADULTS_NUM = 8
const val MAX_CHILDREN_NUM = 8
const val MAX_INFANTS_NUM = 8
