/*
 * String keys for insurance contract fragment arguments; only CONTRACT is public.
 */
@file:JvmName("AbstractInsuranceContractFragmentKt")

package gr.elnovan.android.common

const val CONTRACT = "contract"
private const val IN_FLIGHTS = "inFlights"
private const val STATUS_SUCCESS = "statusSuccess"
private const val SHOW_LINKS = "showLinks"
