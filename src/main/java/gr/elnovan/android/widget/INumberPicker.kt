package gr.elnovan.android.widget

/**
 * Contract for a picker of an integer inside a range set by setRange.
 */
interface INumberPicker {
    fun getCurrent(): Int
    fun setCurrent(current: Int)
    fun setRange(min: Int, max: Int)
    /**
     * The listener gets the picker plus the value before and after each change of the current
     * value.
     */
    fun setOnChangeListener(onChangedListener: OnChangedListener)
    fun getMin(): Int
    fun getMax(): Int

    /**
     * Interface to listen for changes of the current value
     */
    interface OnChangedListener {
        /**
         * @param picker the NumberPicker associated with this listener.
         * @param oldVal the previous value.
         * @param newVal the new value.
         */
        fun onChanged(picker: INumberPicker, oldVal: Int, newVal: Int)
    }
}
