/*
 * Gives the usual debug, info, warning and error entry points, with and without a throwable, so
 * callers compile against it while nothing is written anywhere.
 */
package gr.elnovan.android.logger

/**
 * No-op logger: every call is accepted and ignored.
 */
object Log {

    fun dChunked(
        tag: String,
        msg: String?
    ) {
    }

    fun d(tag: String, msg: String?, tr: Throwable) {
    }


    fun d(tag: String?, msg: String?) {
    }

    fun w(tag: String, msg: String?) {
    }

    fun e(tag: String, msg: String?, tr: Throwable) {
    }

    fun e(tag: String?, msg: String?) {
    }

    fun i(tag: String, msg: String?) {
    }

    fun i(tag: String, msg: String?, tr: Throwable) {
    }

    fun w(tag: String, msg: String?, tr: Throwable) {
    }
}
