/*
 * Lets a single child larger than the view scroll in both directions, by dragging, by flinging or
 * from code. The child is measured unbounded, and the scroll ranges are the child's size minus the
 * view's inner size. Drag starts once movement passes the touch slop, in onInterceptTouchEvent or
 * onTouchEvent. Flings and animated scrolls run on an OverScroller that computeScroll advances
 * frame by frame. Every position passes through the clamping scrollTo. A restored position and a
 * centering request are both kept until onLayout, where the restored position is applied before
 * centering.
 */
package gr.elnovan.android.widget

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.OverScroller

import kotlin.math.abs
import kotlin.math.max

/**
 * Milliseconds. A smoothScrollTo that comes sooner than this after the previous one jumps instead
 * of animating.
 */
private const val ANIMATED_SCROLL_GAP = 250
private const val MAX_SCROLL_FACTOR = 0.5f

/**
 * Bundle keys for the saved state, prefixed with the class name.
 */
private val CLASS_NAME: String = TwoDScrollView::class.java.name

private val SUPER_STATE: String = CLASS_NAME + ".superState"
private val SCROLL_X: String = CLASS_NAME + ".scrollX"
private val SCROLL_Y: String = CLASS_NAME + ".scrollY"

/**
 * A FrameLayout whose single child is measured unbounded and scrolls both horizontally and
 * vertically, by dragging, flinging or from code.
 */
open class TwoDScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Receives the new and old positions after every scroll change, including flings and clamped
     * jumps.
     */
    interface OnScrollChangedListener {
        fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int)
    }

    private var mOnScrollChangedListener: OnScrollChangedListener? = null
    private val mScroller = OverScroller(context)
    /**
     * Animation-clock time of the last smoothScrollTo call.
     */
    private var mLastScroll = 0L
    /**
     * Created lazily in onTouchEvent and recycled in endDrag.
     */
    private var mVelocityTracker: VelocityTracker? = null
    private var mIsBeingDragged = false
    /**
     * Reference point for the drag. It advances only by the whole pixels actually scrolled, so
     * fractional movement carries over to the next event.
     */
    private var mLastMotionX = 0f
    private var mLastMotionY = 0f
    private val mTouchSlop: Int
    private val mMinimumVelocity: Int
    private val mMaximumVelocity: Int

    /**
     * A pending centering request. centerChild clears it, so each request is served once.
     */
    private var mChildToCenter: View? = null
    private var mCenterImmediately = false
    /**
     * Set by onRestoreInstanceState and consumed by the next onLayout; null means nothing is
     * waiting.
     */
    private var mRestoredScrollX: Int? = null
    private var mRestoredScrollY: Int? = null

    init {
        isFocusable = true
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        ViewConfiguration.get(context).let {
            mTouchSlop = it.scaledTouchSlop
            mMinimumVelocity = it.scaledMinimumFlingVelocity
            mMaximumVelocity = it.scaledMaximumFlingVelocity
        }
    }

    fun setOnScrollChangedListener(listener: OnScrollChangedListener?) {
        mOnScrollChangedListener = listener
    }

    /**
     * Example: child 1000 wide, view 400 wide, padding 20 on each side gives 1000 - 360 = 640. A
     * child narrower than the inner width gives 0.
     */
    private val scrollRangeX: Int
        get() = if (childCount > 0) max(0, getChildAt(0).width - (width - paddingLeft - paddingRight)) else 0

    private val scrollRangeY: Int
        get() = if (childCount > 0) max(0, getChildAt(0).height - (height - paddingTop - paddingBottom)) else 0

    /**
     * Ignores the parent's specs so the child picks its own size in both directions and can exceed
     * this view.
     */
    override fun measureChild(child: View, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        child.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
    }

    override fun measureChildWithMargins(
        child: View, parentWidthMeasureSpec: Int, widthUsed: Int,
        parentHeightMeasureSpec: Int, heightUsed: Int
    ) {
        val lp = child.layoutParams as MarginLayoutParams
        child.measure(
            MeasureSpec.makeMeasureSpec(lp.leftMargin + lp.rightMargin, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin, MeasureSpec.UNSPECIFIED)
        )
    }

    /**
     * Once this returns true the children get a cancel, and the rest of the gesture goes to
     * onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mLastMotionX = ev.x
                mLastMotionY = ev.y
                // A touch during a fling catches the content and keeps the gesture here.
                mIsBeingDragged = !mScroller.isFinished
            }
            MotionEvent.ACTION_MOVE ->
                if (!mIsBeingDragged && (abs(ev.x - mLastMotionX) > mTouchSlop || abs(ev.y - mLastMotionY) > mTouchSlop)) {
                    mIsBeingDragged = true
                    mLastMotionX = ev.x
                    mLastMotionY = ev.y
                    // Stops ancestors, such as another scroll container, from taking over the
                    // gesture.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> mIsBeingDragged = false
        }
        return mIsBeingDragged
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (childCount == 0) return false
        val tracker = mVelocityTracker ?: VelocityTracker.obtain().also { mVelocityTracker = it }
        tracker.addMovement(ev)

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a running fling so the content halts under the finger.
                if (!mScroller.isFinished) mScroller.abortAnimation()
                mLastMotionX = ev.x
                mLastMotionY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger moves left or up, which scrolls the content forward.
                // Example: last x 100.0, event x 89.6 gives dx 10, and mLastMotionX becomes 90.0,
                // carrying 0.4 over.
                val dx = (mLastMotionX - ev.x).toInt()
                val dy = (mLastMotionY - ev.y).toInt()
                if (!mIsBeingDragged && (abs(dx) > mTouchSlop || abs(dy) > mTouchSlop)) {
                    mIsBeingDragged = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (mIsBeingDragged) {
                    mLastMotionX -= dx
                    mLastMotionY -= dy
                    scrollBy(dx, dy)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (mIsBeingDragged) {
                    // Velocity in pixels per second, capped at the system maximum.
                    tracker.computeCurrentVelocity(1000, mMaximumVelocity.toFloat())
                    val vx = tracker.xVelocity.toInt()
                    val vy = tracker.yVelocity.toInt()
                    // Negated because content scrolls opposite to the finger. It is enough for
                    // either axis to pass the minimum.
                    if (abs(vx) > mMinimumVelocity || abs(vy) > mMinimumVelocity) fling(-vx, -vy)
                }
                endDrag()
            }
            MotionEvent.ACTION_CANCEL -> endDrag()
        }
        // Returning true keeps the rest of the gesture coming here, even for events that do not
        // scroll.
        return true
    }

    private fun endDrag() {
        mIsBeingDragged = false
        mVelocityTracker?.recycle()
        mVelocityTracker = null
    }

    fun fling(velocityX: Int, velocityY: Int) {
        if (childCount == 0) return
        // Bounded by the scroll ranges with no overscroll. computeScroll then drives the frames.
        mScroller.fling(scrollX, scrollY, velocityX, velocityY, 0, scrollRangeX, 0, scrollRangeY)
        postInvalidateOnAnimation()
    }

    /**
     * Animates to the position unless the previous scroll was less than ANIMATED_SCROLL_GAP ago, in
     * which case it jumps there.
     */
    fun smoothScrollTo(x: Int, y: Int) {
        if (childCount == 0) return
        // The target is clamped first, so dx and dy are the real distances left to travel.
        val dx = x.coerceIn(0, scrollRangeX) - scrollX
        val dy = y.coerceIn(0, scrollRangeY) - scrollY
        // Example: calls at 0 ms and at 100 ms. The first animates, while the second aborts that
        // animation and jumps.
        if (AnimationUtils.currentAnimationTimeMillis() - mLastScroll > ANIMATED_SCROLL_GAP) {
            mScroller.startScroll(scrollX, scrollY, dx, dy)
            postInvalidateOnAnimation()
        } else {
            if (!mScroller.isFinished) mScroller.abortAnimation()
            scrollBy(dx, dy)
        }
        mLastScroll = AnimationUtils.currentAnimationTimeMillis()
    }

    override fun computeScroll() {
        // Returns false once the scroller is finished, which ends the chain of frames posted here.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.currX, mScroller.currY)
            postInvalidateOnAnimation()
        }
    }

    /**
     * Keeps the content inside the view: the position is clamped to the child's scroll range.
     */
    override fun scrollTo(x: Int, y: Int) {
        // View.scrollBy also ends up here, so dragging, flinging and centering all stay inside the
        // range.
        super.scrollTo(x.coerceIn(0, scrollRangeX), y.coerceIn(0, scrollRangeY))
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        mOnScrollChangedListener?.onScrollChanged(l, t, oldl, oldt)
    }

    /**
     * Scrolls so that the descendant [child] is in the middle of the view, as far as the range
     * allows: at once when [immediate], else animated. Before the view is laid out the request is
     * kept and served by the next layout.
     */
    fun requestCenterChild(child: View, immediate: Boolean) {
        mChildToCenter = child
        mCenterImmediately = immediate
        // When a layout is pending, the centering runs at the end of onLayout with the new sizes.
        if (!isLaidOut || isLayoutRequested) requestLayout() else centerChild()
    }

    private fun centerChild() {
        val child = mChildToCenter ?: return
        mChildToCenter = null
        val rect = Rect()
        child.getDrawingRect(rect)
        offsetDescendantRectToMyCoords(child, rect)
        // Example: child center at 900, left padding 20, inner width 360 gives x = 900 - 20 - 180
        // = 700, which scrollTo or smoothScrollTo then clamps.
        val x = rect.centerX() - paddingLeft - (width - paddingLeft - paddingRight) / 2
        val y = rect.centerY() - paddingTop - (height - paddingTop - paddingBottom) / 2
        if (mCenterImmediately) scrollTo(x, y) else smoothScrollTo(x, y)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // A restored position is applied once the child has its size; any position is clamped
        // again, since the content may have shrunk.
        scrollTo(mRestoredScrollX ?: scrollX, mRestoredScrollY ?: scrollY)
        // Cleared so later layouts keep the current position instead of jumping back.
        mRestoredScrollX = null
        mRestoredScrollY = null
        // Runs after the restore, so a centering request takes priority over a restored position.
        centerChild()
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable(SUPER_STATE, super.onSaveInstanceState())
        bundle.putInt(SCROLL_X, scrollX)
        bundle.putInt(SCROLL_Y, scrollY)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Only bundles from onSaveInstanceState carry the scroll keys; any other state goes to
        // super unchanged.
        if (state is Bundle) {
            super.onRestoreInstanceState(state.getParcelable(SUPER_STATE))
            mRestoredScrollX = state.getInt(SCROLL_X)
            mRestoredScrollY = state.getInt(SCROLL_Y)
            // The position cannot be applied until the child is measured again, so it waits for
            // onLayout.
            requestLayout()
            return
        }
        super.onRestoreInstanceState(state)
    }
}
