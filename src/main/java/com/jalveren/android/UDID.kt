/*
 * Keeps one random UUID per app install in a file under filesDir and caches it in memory after the
 * first successful read. get is synchronized, so concurrent callers in one process do not each
 * create a file. If writing or reading fails, get logs the error and returns null, and the next
 * call tries again.
 */
package com.jalveren.android

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

object UDID {
    internal var id: String? = null
    private var filename = "UDID"

    /**
     * Returns the device's UDID, creating and storing a random one in the app's files on first use.
     */
    @Synchronized
    fun get(ctxt: Context): String? {
        if (id == null) {
            val udidFile = File(ctxt.filesDir, filename)
            try {
                // A new file is written and then read back, so new and existing files take the
                // same path to the cached id.
                if (!udidFile.exists()) writeFile(udidFile)
                id = readFile(udidFile)
            } catch (e: IOException) {
                Log.e(ctxt.javaClass.name, "Cannot get UDID from file!")
            }
        }
        return id
    }

    @Throws(IOException::class)
    internal fun readFile(udidFile: File): String {
        val f = RandomAccessFile(udidFile, "r")
        // Sizes the buffer to the whole file; a UUID string written by writeFile is 36 bytes.
        val bytes = ByteArray(f.length().toInt())
        f.readFully(bytes)
        f.close()
        return bytes.toString(Charsets.UTF_8)
    }

    @Throws(IOException::class)
    internal fun writeFile(udidFile: File) {
        val out = FileOutputStream(udidFile)
        out.write(UUID.randomUUID().toString().toByteArray(Charsets.UTF_8))
        out.close()
    }
}
