/*
 * Adapts the speed-booking list to travel buddies. Each item shows its first and last name joined
 * by a non-breaking space. A filled value matches an item when it holds at least the item's data,
 * or when both are null.
 */
package gr.elnovan.android.my

import gr.elnovan.android.extensions.text.fromHtml

abstract class TravelBuddySpeedBookingListAdapter : PeerSpeedBookingListAdapter<TravelBuddy>() {

    override fun getClickableText(item: TravelBuddy): CharSequence? =
            (item.firstName+"&nbsp;"+item.lastName).fromHtml()

    override fun filledValueEqualsItem(filledValue: TravelBuddy?, item: TravelBuddy?): Boolean =
            if (filledValue != null && item != null) filledValue.equalsOrSupersetOf(item) else filledValue == null && item == null
}
