/*
 * Wraps an array of string fields, returning an empty string for any index outside the array.
 */
package gr.elnovan.android.widget

class Record(private val fields: Array<String>) {

	override fun toString(): String {
		return getField(0)
	}

	fun getField(i: Int): String {
		var r = ""
		try {
			r = fields[i]
		} catch (e: IndexOutOfBoundsException) {
			// ignore
		}

		return r
	}
}
