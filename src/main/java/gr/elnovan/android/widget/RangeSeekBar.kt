package gr.elnovan.android.widget

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import gr.elnovan.android.common.R
import gr.elnovan.android.extensions.context.getColorCompat
import gr.elnovan.android.extensions.view.isLayoutDirectionRTL
import java.text.NumberFormat
import java.text.ParseException
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Bundle keys. Numbers are saved as strings and parsed back in onRestoreInstanceState.
 */
private const val SUPER_STATE = "superState"
private const val ABS_MIN_VALUE = "absMinValue"
private const val ABS_MAX_VALUE = "absMaxValue"
private const val SEL_MIN_VALUE = "selMinValue"
private const val SEL_MAX_VALUE = "selMaxValue"
private const val STEP = "step"

/**
 * Widget that lets users select a minimum and maximum value on a given numerical range.
 */

class RangeSeekBar
/**
 * Default constructor.
 */
(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
	var absoluteMinValue: Number? = null
		private set
	private var absoluteMinValuePrim = 0.0
	var absoluteMaxValue: Number? = null
		private set
	private var absoluteMaxValuePrim = 0.0
	private val paint = Paint()
	private val thumbImage = BitmapFactory.decodeResource(resources, R.drawable.scrubber_control_normal)
	private val thumbPressedImage = BitmapFactory.decodeResource(resources, R.drawable.scrubber_control_pressed)
	private val thumbHalfWidth: Float
	private val thumbHalfHeight: Float
	private val thumbWidth: Float
	/**
	 * Normalized minimum value. Normalized to be in the range 0 &rarr; 1 by the base value and the step.
	 */
	private var normalizedMinValue = 0.0
	/**
	 * Normalized maximum value. Normalized to be in the range 0 &rarr; 1 by the base value and the step.
	 */
	private var normalizedMaxValue = 1.0
	/**
	 * The "selected" thumb, or the one being pressed by the user.
	 */
	private var pressedThumb: Thumb? = null
	private var listener: ((RangeSeekBar, Number, Number, Boolean) -> Unit)? = null
	var notifyWhileDragging: Boolean = false
	private var step: Number
	private val lineHeight: Float
	private val padding: Float
	private var rect = RectF()

	init {
		step = 1
		thumbHalfWidth = 0.5f * thumbImage.width
		thumbWidth = thumbImage.width.toFloat()
		thumbHalfHeight = 0.5f * thumbImage.height
		// The track is one tenth of the thumb height.
		lineHeight = 0.2f * thumbHalfHeight
		padding = thumbHalfWidth
	}

	private enum class Thumb { LEFT, RIGHT, BOTH }

	/**
	 * Get the current value of the minimum [Thumb] of this [RangeSeekBar].
	 * @return The current value of the minimum [Thumb] of this [RangeSeekBar].
	 */
	val selectedMinValue: Number
		get() = normalizedToValue(normalizedMinValue)

	/**
	 * Get the current value of the maximum [Thumb] of this [RangeSeekBar].
	 * @return The current value of the maximum [Thumb] of this [RangeSeekBar].
	 */
	val selectedMaxValue: Number
		get() = normalizedToValue(normalizedMaxValue)

	private val thumbLeftX: Float
		get() = normalizedToScreen(normalizedLeftValue)

	private val thumbRightX: Float
		get() = normalizedToScreen(normalizedRightValue)

	// In RTL the left thumb shows the max value, mirrored as 1 - max. The setter gets a value that
	// screenToNormalized has already mirrored, so it is stored unchanged.
	private var normalizedLeftValue: Double
		get() {
			return if (isLayoutDirectionRTL)
				1.0 - normalizedMaxValue
			else
				normalizedMinValue
		}
		set(value) {
			if (isLayoutDirectionRTL)
				setNormalizedMaxValue(value)
			else
				setNormalizedMinValue(value)
		}

	// Mirror of normalizedLeftValue: in RTL the right thumb shows the min value.
	private var normalizedRightValue: Double
		get() {
			return if (isLayoutDirectionRTL)
				1.0 - normalizedMinValue
			else
				normalizedMaxValue
		}
		set(value) {
			if (isLayoutDirectionRTL)
				setNormalizedMinValue(value)
			else
				setNormalizedMaxValue(value)
		}

	/**
	 * Should be called after this widget is created. Sets the minimum, maximum and step of the range.
	 *
	 * @param absMinValue absolute minimum value of the range
	 * @param absMaxValue absolute maximum value of the range
	 * @param step     the step at which the cursor will change
	 */
	fun setAbsoluteMinMaxValues(absMinValue: Number, absMaxValue: Number, step: Number) {
		this.absoluteMinValue = absMinValue
		this.absoluteMaxValue = absMaxValue
		this.step = step

		// Bounds are kept in step units, flooring the min and ceiling the max so both ends are
		// covered. Example: 5..23 with step 10 gives 0..3, i.e. values 0..30.
		this.absoluteMinValuePrim = floor(absMinValue.toDouble() / step.toDouble())
		this.absoluteMaxValuePrim = kotlin.math.ceil(absMaxValue.toDouble() / step.toDouble())

		invalidate()

		if (listener != null) {
			listener?.invoke(this,
					selectedMinValue,
					selectedMaxValue,
					false)
		}
	}

	/**
	 * set the selected minimum and maximum values. A null value counts as 0.
	 *
	 * @param minValue value to set
	 * @param maxValue value to set
	 */
	fun setSelectedMinMaxValue(minValue: Number?, maxValue: Number?) {
		// Start from the full range so the new min is not clamped against the old max.
		normalizedMinValue = 0.0
		normalizedMaxValue = 1.0
		//in case absoluteMinValuePrim == absoluteMaxValuePrim, avoid division by zero when normalizing.
		if (0.0 == absoluteMaxValuePrim - absoluteMinValuePrim) {
			setNormalizedMinValue(0.0)
		} else {
			setNormalizedMinValue(valueToNormalized(minValue))
		}

		if (0.0 == absoluteMaxValuePrim - absoluteMinValuePrim) {
			setNormalizedMaxValue(1.0)
		} else {
			setNormalizedMaxValue(valueToNormalized(maxValue))
		}

		if (listener != null) {
			listener?.invoke(this,
					selectedMinValue,
					selectedMaxValue,
					false)
		}
	}

	/**
	 * Registers given listener callback to notify about changed selected values.
	 *
	 * @param listener The listener to notify about changed selected values.
	 */
	fun setOnRangeSeekBarChangeListener(listener: (RangeSeekBar, Number, Number, Boolean) -> Unit) {
		this.listener = listener
	}

	/**
	 * Handles thumb selection and movement. Notifies listener callback on certain events.
	 */
	override fun onTouchEvent(event: MotionEvent): Boolean {
		when (event.action) {
			MotionEvent.ACTION_DOWN -> {
				pressedThumb = evalPressedThumb(event.x)
				invalidate()
				attemptClaimDrag()
			}
			MotionEvent.ACTION_MOVE -> {
				if (pressedThumb != null) {
					if (pressedThumb == Thumb.BOTH) {
						// A BOTH press is resolved on the first move by which side of the thumbs
						// the finger went.
						val thumbLeftX = thumbLeftX
						pressedThumb = if (event.x < thumbLeftX)
							Thumb.LEFT
						else
							Thumb.RIGHT
					}

					if (pressedThumb == Thumb.LEFT) {
						normalizedLeftValue = screenToNormalized(event.x)
					} else if (pressedThumb == Thumb.RIGHT) {
						normalizedRightValue = screenToNormalized(event.x)
					}

					if (notifyWhileDragging) {
						listener?.invoke(this,
								selectedMinValue,
								selectedMaxValue,
								false)
					}

					attemptClaimDrag()
				}
			}
			MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
				pressedThumb = null

				invalidate()

				// Only release or cancel passes true. Every other notification passes false.
				listener?.invoke(this, selectedMinValue, selectedMaxValue, true)
			}
		}
		// The gesture is always consumed so that MOVE and UP events keep arriving.
		return true
	}

	/**
	 * Tries to claim the user's drag motion, and requests disallowing any
	 * ancestors from stealing events in the drag.
	 */
	private fun attemptClaimDrag() {
		parent?.requestDisallowInterceptTouchEvent(true)
	}

	override fun onSaveInstanceState(): Parcelable? {
		val bundle = Bundle()
		bundle.putParcelable(SUPER_STATE, super.onSaveInstanceState())

		// If setAbsoluteMinMaxValues was never called these strings are "null". They then fail to
		// parse, and the restore below is skipped.
		bundle.putString(ABS_MIN_VALUE, absoluteMinValue.toString())
		bundle.putString(ABS_MAX_VALUE, absoluteMaxValue.toString())
		bundle.putString(SEL_MIN_VALUE, selectedMinValue.toString())
		bundle.putString(SEL_MAX_VALUE, selectedMaxValue.toString())
		bundle.putString(STEP, step.toString())

		return bundle
	}

	override fun onRestoreInstanceState(parcelableState: Parcelable) {
		if (parcelableState is Bundle) {
			val bundle = parcelableState
			super.onRestoreInstanceState(bundle.getParcelable(SUPER_STATE))
			try {
				// Locale.US matches the '.' decimal separator that Number.toString writes.
				val format = NumberFormat.getInstance(Locale.US)

				val absoluteMinValue = format.parse(bundle.getString(ABS_MIN_VALUE))
				val absoluteMaxValue = format.parse(bundle.getString(ABS_MAX_VALUE))
				val step = format.parse(bundle.getString(STEP))
				// The range must be restored before the selection, because normalizing depends on
				// it.
				setAbsoluteMinMaxValues(absoluteMinValue, absoluteMaxValue, step)

				val selectedMinValue = format.parse(bundle.getString(SEL_MIN_VALUE))
				val selectedMaxValue = format.parse(bundle.getString(SEL_MAX_VALUE))
				setSelectedMinMaxValue(selectedMinValue, selectedMaxValue)
			} catch (e: ParseException) {
				// ignore it
			}

		} else {
			super.onRestoreInstanceState(parcelableState)
		}
	}

	/**
	 * Decides which (if any) thumb is touched by the given x-coordinate.
	 * @param touchX the x-coordinate of the touch event
	 * @return The pressed thumb or null if none has been touched.
	 */
	private fun evalPressedThumb(touchX: Float): Thumb? {
		var result: Thumb? = null
		// Both thumbs match when they lie within one thumb width of each other.
		val minThumbPressed = isInThumbRange(touchX, thumbLeftX.toDouble())
		val maxThumbPressed = isInThumbRange(touchX, thumbRightX.toDouble())
		if (minThumbPressed && maxThumbPressed) {
			// both thumbs lie on top of each other; the move direction decides later
			result = Thumb.BOTH
		} else if (minThumbPressed) {
			result = Thumb.LEFT
		} else if (maxThumbPressed) {
			result = Thumb.RIGHT
		}
		return result
	}

	/**
	 * Decides if given x-coordinate is in thumb range.
	 * @param touchX the x-coordinate of the touch event
	 * @param thumbX the x-coordinate of the thumb to check
	 * @return true if x-coordinate is in thumb range, false otherwise.
	 */
	private fun isInThumbRange(touchX: Float, thumbX: Double) = abs(touchX - thumbX) <= thumbHalfWidth

	/**
	 * Sets normalized min value to value so that 0 <= value <= normalized max value <= 1. The View will get invalidated when calling this method.
	 * @param value The new normalized min value to set.
	 */
	private fun setNormalizedMinValue(value: Double) {
		// Clamped against the current max, so min never passes max.
		normalizedMinValue = max(0.0, min(1.0, min(value, normalizedMaxValue)))
		invalidate()
	}

	/**
	 * Sets normalized max value to value so that 0 <= normalized min value <= value <= 1. The View will get invalidated when calling this method.
	 *
	 * @param value The new normalized max value to set.
	 */
	private fun setNormalizedMaxValue(value: Double) {
		normalizedMaxValue = max(0.0, min(1.0, max(value, normalizedMinValue)))
		invalidate()
	}

	/**
	 * Converts a normalized value to a Number object in the value space between absolute minimum and maximum.
	 * @param normalized normalized value
	 * @return [Number] object as number
	 */
	private fun normalizedToValue(normalized: Double): Number {
		// Example: bounds 0..3 with step 10 and normalized 0.4 gives 1.2, which rounds to 1 and
		// returns 10. Ties round to the even integer.
		val v = absoluteMinValuePrim + normalized * (absoluteMaxValuePrim - absoluteMinValuePrim)
		return kotlin.math.round(v) * step.toDouble()
	}

	/**
	 * Converts the given Number value to a normalized double.
	 * @param value the Number value to normalize
	 * @return The normalized double.
	 */
	private fun valueToNormalized(value: Number?): Double {
		return if (0.0 == absoluteMaxValuePrim - absoluteMinValuePrim) {
			0.0 // prevent division by zero, simply return 0.
		} else ((value?.toDouble() ?: 0.0) / step.toDouble() - absoluteMinValuePrim) / (absoluteMaxValuePrim - absoluteMinValuePrim)
		// normalize to [0 - 1] range
	}

	/**
	 * Converts a normalized value into screen space.
	 *
	 * @param normalizedCoord The normalized value to convert.
	 * @return The converted value in screen space.
	 */
	private fun normalizedToScreen(normalizedCoord: Double): Float {
		// Half-thumb padding keeps the end thumbs fully inside the view. Example: width 300 and
		// thumb 40 give a track of 20..280, so 0.5 maps to 150.
		return (padding + normalizedCoord * (width - 2 * padding)).toFloat()
	}

	/**
	 * Converts screen space x-coordinates into normalized values.
	 * @param screenCoord The x-coordinate in screen space to convert.
	 * @return The normalized value.
	 */
	private fun screenToNormalized(screenCoord: Float): Double {
		// The track has zero or negative length here.
		return if (width <= 2 * padding) {
			// prevent division by zero, simply return 0.
			0.0
		} else {
			// RTL is mirrored here, so callers store the result without further flipping.
			var result = ((screenCoord - padding) / (width - 2 * padding)).toDouble()
			if (isLayoutDirectionRTL) {
				result = 1.0 - result
			}
			min(1.0, max(0.0, result))
		}
	}

	/**
	 * Overridden to draw widget.
	 *
	 * @param canvas The Canvas to draw on.
	 */
	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)

		// draw line
		rect.set(padding, 0.5f * (height - lineHeight), width - padding,
				0.5f * (height + lineHeight))

		paint.style = Paint.Style.FILL
		paint.color = Color.GRAY

		canvas.drawRect(rect, paint)

		val left = thumbLeftX
		val right = thumbRightX

		// The highlight reuses the track's vertical bounds and spans only between the thumbs.
		rect.left = left
		rect.right = right

		paint.color = context.getColorCompat(R.color.pd_orange)

		canvas.drawRect(rect, paint)

		// draw seek bar thumb backgrounds
		drawThumb(left, pressedThumb == Thumb.LEFT, canvas)
		drawThumb(right, pressedThumb == Thumb.RIGHT, canvas)
	}

	/**
	 * Draws the "normal" resp. "pressed" thumb image on specified x-coordinate.
	 *
	 * @param screenCoord The x-coordinate in screen space where to draw the image.
	 * @param pressed Is the thumb currently in "pressed" state?
	 * @param canvas The canvas to draw upon.
	 */
	private fun drawThumb(screenCoord: Float, pressed: Boolean, canvas: Canvas) {

		canvas.drawBitmap(if (pressed)
			thumbPressedImage
else
			thumbImage, screenCoord - thumbHalfWidth, 0.5f * height - thumbHalfHeight, paint)
	}

	/**
	 * Measures the widget with a default width and a height no larger than the thumb image.
	 */
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// 200 px is used when the parent gives no width constraint.
		val width = if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
			MeasureSpec.getSize(widthMeasureSpec)
		else
			200

		val height = if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
			// The height never exceeds the thumb bitmap's height.
			Math.min(thumbImage.height, MeasureSpec.getSize(heightMeasureSpec))
		else
			thumbImage.height

		setMeasuredDimension(width, height)
	}
}
