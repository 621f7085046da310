/*
 * A Success subtype with the same data, distinguishable only by its type.
 */
package gr.elnovan.android.netrequests

class Cached<RESULT>(data: RESULT) : Success<RESULT>(data)
