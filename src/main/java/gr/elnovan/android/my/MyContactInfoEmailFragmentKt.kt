/*
 * Names the key under which the original email is persisted.
 */
package gr.elnovan.android.my

const val EMAIL = "email"
