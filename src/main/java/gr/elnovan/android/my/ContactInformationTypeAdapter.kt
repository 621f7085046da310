package gr.elnovan.android.my

import android.content.Context

import androidx.annotation.ArrayRes

import gr.elnovan.android.widget.ArrayArrayAdapter

/**
 * Spinner adapter of contact information types; each type is a string-array of its label and the
 * code the account service uses.
 */
open class ContactInformationTypeAdapter(context: Context?, @ArrayRes types: Int) : ArrayArrayAdapter(context) {

    init {
        initValues(context, types)
    }

    /**
     * Field 1 of each record is the code the account service uses.
     */
    fun getTypeCodeOf(position: Int): String? = getRecord(position).getField(1)

    /**
     * The reverse of getTypeCodeOf, matching on the same field.
     */
    fun getPositionOfType(code: String?): Int = getPositionOfField(1, code)
}
