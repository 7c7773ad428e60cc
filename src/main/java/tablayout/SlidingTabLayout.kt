/*
 * Shows one TextView per page title in a horizontal strip, makes the page the ViewPager2 reports
 * bold and scrolls that tab to the middle. Taps only notify the listener, so the pager moves
 * through the listener's own code, and the bold tab follows through the page-change callback.
 */
package tablayout

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2

/**
 * A sideways-scrolling strip of title tabs bound to a ViewPager2: each title on one line at its own width (spare
 * width shared out), the pager's page shown bold and scrolled into view, a tap goes to the listener.
 */
class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs) {
    private val strip = LinearLayout(context)
    private var listener: TabSelectListener? = null
    private var current = 0

    init {
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        // With isFillViewport the strip is stretched to the view's width when its tabs are
        // narrower, and the tab weights of 1 share out the spare width.
        addView(strip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    fun setViewPager(viewPager: ViewPager2, titles: List<String>) {
        strip.removeAllViews()
        val padding = (12 * resources.displayMetrics.density).toInt()
        titles.forEachIndexed { index, title ->
            strip.addView(TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                isSingleLine = true
                setPadding(padding, 0, padding, 0)
                setOnClickListener {
                    // current is changed only by select, so a tap on the page already shown counts
                    // as a reselect.
                    if (index == current) listener?.onTabReselect(index) else listener?.onTabSelect(index)
                }
            }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f))
        }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = select(position)
        })
        select(viewPager.currentItem)
    }

    fun setOnTabSelectListener(listener: TabSelectListener) {
        this.listener = listener
    }

    private fun select(position: Int) {
        current = position
        for (i in 0 until strip.childCount) (strip.getChildAt(i) as TextView).setTypeface(null, if (i == position) Typeface.BOLD else Typeface.NORMAL)
        // Posted so that it runs after layout, when the tab's left and width are known. The offset
        // centres the tab: left 300 and width 100 in a view 360 wide give 300 - 130 = 170.
        post { strip.getChildAt(position)?.let { smoothScrollTo(it.left - (width - it.width) / 2, 0) } }
    }
}
