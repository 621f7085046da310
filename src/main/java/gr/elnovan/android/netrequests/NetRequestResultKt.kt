/*
 * Names the callback shape: a function that takes a request result and returns Unit.
 */
@file:JvmName("NetRequestResultKt")

package gr.elnovan.android.netrequests

typealias Callback<RESULT> = (NetRequestResult<RESULT>) -> Unit
