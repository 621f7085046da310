package gr.elnovan.android.widget

/**
 * Milliseconds between scrolls; scrolls closer together than this are not animated.
 */
private const val ANIMATED_SCROLL_GAP = 250
/**
 * Fraction of the view size allowed for a single scroll step.
 */
private const val MAX_SCROLL_FACTOR = 0.5f

private val CLASS_NAME: String = TwoDScrollView::class.java.name

/**
 * Bundle keys are prefixed with the class name so they cannot clash with other saved state.
 */
internal val SUPER_STATE: String = CLASS_NAME + ".superState"
internal val SCROLL_X: String = CLASS_NAME + ".scrollX"
internal val SCROLL_Y: String = CLASS_NAME + ".scrollY"
