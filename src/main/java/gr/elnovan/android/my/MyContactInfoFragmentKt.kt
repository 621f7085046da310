/*
 * Bundle key for whether a contact-info fragment was hidden.
 */
package gr.elnovan.android.my

const val HIDDEN = "hidden"
