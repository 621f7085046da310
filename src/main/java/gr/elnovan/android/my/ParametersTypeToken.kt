/*
 * Holds the full generic type that Gson needs to parse request parameters.
 */
package gr.elnovan.android.my

import com.google.gson.reflect.TypeToken

class ParametersTypeToken : TypeToken<GetFlightReservationsRequest.Parameters>()
