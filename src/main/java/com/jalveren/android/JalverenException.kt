/*
 * Thrown by the client for unexpected HTTP codes, empty bodies or wrapped I/O errors.
 */
package com.jalveren.android

class JalverenException : Exception {
    constructor(detailMsg: String) : super(detailMsg)
    constructor(detailMsg: String, throwable: Throwable) : super(detailMsg, throwable)
}
