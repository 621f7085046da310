/*
 * String adapter for spinners, built from an array resource whose items refer to further string
 * arrays. Each inner array becomes a Record; its field 0 is shown as the item label. recordList is
 * filled in step with the adapter items, so a position indexes both. Lookups that find nothing
 * return Record(arrayOf("")) or -1 and do not throw.
 */
package gr.elnovan.android.widget

import android.content.Context
import android.widget.ArrayAdapter
import androidx.annotation.ArrayRes
import androidx.annotation.LayoutRes
import gr.elnovan.android.logger.Log

open class ArrayArrayAdapter(context: Context?,
    @LayoutRes itemResId: Int,
    @LayoutRes ddItemResId: Int = android.R.layout.simple_spinner_dropdown_item) :
    ArrayAdapter<String>(context!!, itemResId) {

  private val recordList: MutableList<Record> = mutableListOf()

  constructor(context: Context?) : this(context, android.R.layout.simple_spinner_item)

  init {
    setDropDownViewResource(ddItemResId)
  }


  /**
   * Appends to what is already there, so calling it twice lists every item twice.
   */
  fun initValues(context: Context?, @ArrayRes arrayResId: Int) {
    context?.resources?.obtainTypedArray(arrayResId)?.let { arrayReference ->


      val resIds = (0 until arrayReference.length()).map { position ->
        arrayReference.getResourceId(position, 0)
      }


      for (resId in resIds) {
        // getResourceId returns the default 0 for an entry that is not a resource reference; such
        // entries are logged and skipped.
        if (resId > 0) {
          val value = context.resources?.getStringArray(resId) ?: continue

          val record = Record(value)


          add(record.getField(0))

          recordList.add(record)
        } else {
          // Something wrong with the XML
          Log.e(javaClass.name, "Error")
        }

      }

      arrayReference.recycle()
    }

  }

  fun getRecord(firstField: String): Record {
    return getRecordByField(0, firstField)
  }

  private fun getRecordByField(fieldIndex: Int, fieldValue: String?): Record {
    // With duplicate values, the first matching record wins.
    return recordList.firstOrNull { it.getField(fieldIndex) == fieldValue } ?: Record(arrayOf(""))
  }

  fun getRecord(position: Int): Record {
    return try {

      recordList[position]
    } catch (ignore: IndexOutOfBoundsException) {
      Record(arrayOf(""))
    }
  }

  fun getPositionOfField(fieldNum: Int, fieldValue: String?): Int {
    // Returns -1 when no record matches.
    return recordList.indexOfFirst { it.getField(fieldNum) == fieldValue }
  }

  operator fun contains(firstField: String): Boolean {
    // getPosition is ArrayAdapter's own search over the shown labels, that is field 0.
    return getPosition(firstField) > -1
  }
}
