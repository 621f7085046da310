/*
 * Keeps the list's element type, lost to erasure otherwise, for Gson parsing.
 */
package gr.elnovan.android.my

import com.google.gson.reflect.TypeToken

class ResultsPagesTypeToken : TypeToken<List<FlightReservationListFragment.ResultsPage>>()
