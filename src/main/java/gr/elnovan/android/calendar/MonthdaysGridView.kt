/*
 * Draws a large, half-transparent month label over the grid after the day cells are drawn, with
 * one label for each month that has visible days. The loop walks visible positions one month at a
 * time. For each month it takes the on-screen position of one visible day cell and the cell
 * height, then works out the top and bottom of all of that month's rows. Positions are laid out
 * seven per row.
 */
package gr.elnovan.android.calendar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.GridView
import gr.elnovan.android.extensions.context.dpToPx
import gr.elnovan.android.extensions.view.getItemViewAtPosition

class MonthdaysGridView(context: Context, attrs: AttributeSet?) :
        GridView(context, attrs)
{
    private val wmPaint = Paint()

    private var wmTextSize = 0f

    init {
        // The 72dp text size is converted to pixels once and reused below to place the baseline.
        wmTextSize = context.dpToPx(72F).toFloat()

        wmPaint.color = Color.DKGRAY
        wmPaint.alpha = 128
        wmPaint.textSize = wmTextSize
        wmPaint.textAlign = Paint.Align.CENTER

        wmPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)

        wmPaint.isAntiAlias = true
    }

    public override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        drawMonthWatermark(canvas)
    }



    private fun drawMonthWatermark(canvas: Canvas) {
        val centerX = (width / 2).toFloat() // TODO: cache

        val adLoc = IntArray(2)
        getLocationOnScreen(adLoc)
        val gy = adLoc[1]

        var s = this.getItemViewAtPosition(firstVisiblePosition) as CalendarPage.MonthdayView?

        var i = firstVisiblePosition
        while (i < lastVisiblePosition && s != null) {


            val rowHeight = s.height + 1
            val firstRow = i / 7
            val monthFirstDay = s.date
            // Worked example: a cell at position 10 showing the 4th day of a 30-day month gives a
            // first-day position of 7 (row 1) and a last-day position of 36 (row 5).
            val firstMonthDayPos = i - monthFirstDay.dayOfMonth + 1
            val firstMonthDayRow = firstMonthDayPos / 7
            val lastMonthDayPos = firstMonthDayPos + monthFirstDay.lastDayOfMonth - 1
            val lastMonthDayRow = lastMonthDayPos / 7

            s.getLocationOnScreen(adLoc)
            val sy = adLoc[1] - gy
            val ct = sy - (firstRow - firstMonthDayRow) * rowHeight
            val cb = sy + (lastMonthDayRow - firstRow) * rowHeight + rowHeight
            // drawText places text by its baseline, so adding a quarter of the text size pushes
            // the glyphs down to sit near the middle of the month's rows.
            val centerY = ct + (cb - ct) / 2 + wmTextSize / 4


            val mt = monthFirstDay.formatMa()
            if (mt != null)
                canvas.drawText(mt, centerX, centerY, wmPaint)

            // one watermark per month: continue with the first day after this month
            i = lastMonthDayPos
            ++i

            s = getItemViewAtPosition(i) as CalendarPage.MonthdayView?
        }
    }

}
