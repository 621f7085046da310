
/*
 * A mutable top-level NetRequestManager instance, shared package-wide and replaceable by
 * assignment.
 */
package gr.elnovan.android.netrequests

var netRequestManager = NetRequestManager()
