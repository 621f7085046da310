/*
 * Writes the reservation under a name by delegating to the fragment's storePersisted.
 */
package gr.elnovan.android.my

import androidx.fragment.app.Fragment
import gr.elnovan.android.extensions.fragment.storePersisted

class JourneyFragmentStore(obj: Fragment): (String, FlightReservation?) -> Unit by obj.let<Fragment, (String, FlightReservation?) -> Unit>({ it::storePersisted })
