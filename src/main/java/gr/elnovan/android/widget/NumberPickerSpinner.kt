/*
 * Shows a consecutive run of integers in a spinner and exposes it through INumberPicker. setRange
 * installs a RangeAdapter holding each value from min to max, so position p holds min + p. The
 * selection listener reports the previous and new values, keeping the last position in
 * mOldSelectedPosition, which setRange re-maps when the range changes. Items are displayed through
 * localeFormat.
 */
package gr.elnovan.android.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatSpinner
import gr.elnovan.android.extensions.text.localeFormat

class NumberPickerSpinner(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs), INumberPicker {
	/**
	 * Position seen at the last selection callback; it starts invalid, which getAtPosition reads
	 * as 0.
	 */
	internal var mOldSelectedPosition = AdapterView.INVALID_POSITION

	override fun getMin() = getAtPosition(0)
	override fun getMax() = getAtPosition(count - 1)
	override fun getCurrent() = selectedItem as? Int ?: 0

	override fun setCurrent(value: Int) {
		// Linear scan for the position holding value; with range 5..9 and value 7, index is 2.
		val index = (0 until count)
				.firstOrNull { getAtPosition(it) == value }

		setSelection(index ?: AdapterView.INVALID_POSITION)
	}

	override fun setRange(min: Int, max: Int) {
		// Read before replacing the adapter, because afterwards the old position would index the
		// new items.
		val oldValue = getAtPosition(mOldSelectedPosition)
		adapter = RangeAdapter(context, min, max)
		// Re-point the old position at the same value in the new items, if it is still there.
		mOldSelectedPosition = if (oldValue in min..max) oldValue - min else AdapterView.INVALID_POSITION
	}

	/**
	 * Maps INVALID_POSITION to 0 instead of querying the adapter with it.
	 */
	private fun getAtPosition(position: Int): Int {
		return if (position == AdapterView.INVALID_POSITION)
			0
		else
			getItemAtPosition(position) as Int
	}

	override fun setOnChangeListener(onChangedListener: INumberPicker.OnChangedListener) {
		onItemSelectedListener = object : OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, l: Long) {
				onChangedListener.onChanged(this@NumberPickerSpinner,
						getAtPosition(mOldSelectedPosition),
						getAtPosition(position))

				// Stored after notifying, so the next callback reports this value as the old one.
				mOldSelectedPosition = position
			}

			override fun onNothingSelected(parent: AdapterView<*>) { /* ignore */
			}
		}
	}

	private class RangeAdapter(context: Context, min: Int, max: Int) : ArrayAdapter<Int>(context, android.R.layout.simple_spinner_item) {
		init {
			setDropDownViewResource(gr.elnovan.android.common.R.layout.number_dropdown_item)

			for (i in min..max)
				add(i)
		}

		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			return super.getView(position, convertView, parent)
					.setLocalizeNumber(android.R.id.text1, position)
		}

		override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
			return super.getDropDownView(position, convertView, parent)
					.setLocalizeNumber(gr.elnovan.android.common.R.id.itemText, position)
		}

		private fun View.setLocalizeNumber(@IdRes textViewId: Int, position: Int): View {
			val title = findViewById<TextView>(textViewId)
			val number = getItem(position)!!

			// Replaces the text ArrayAdapter put in the view with a locale-formatted version of
			// the same number.
			title.text = "%d".localeFormat(number)

			return this
		}
	}
}
