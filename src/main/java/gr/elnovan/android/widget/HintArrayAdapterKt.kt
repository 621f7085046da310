/*
 * Position constants: the hint is at 0 and real choices start at 1.
 */
package gr.elnovan.android.widget

const val HINT_POSITION = 0
const val FIRST_CHOICE = 1
