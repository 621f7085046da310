/*
 * An exception type that carries no message or data.
 */
package gr.elnovan.android.extensions.context

class UnsupportedVersion : Exception()
