/*
 * Collects small helpers for the quote and trade pages: toasts that may be asked for from any
 * thread, decimal rounding through BigDecimal, pixel sizes from the system display metrics, and
 * reading a period's saved analysis lines, which KLineView stores under the same Hawk key.
 */
package com.peltalix.www.utils

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import com.github.chart.entities.OrderEntity
import com.orhanobut.hawk.Hawk
import com.peltalix.www.app.App
import com.peltalix.www.bean.KlinePeriodBean
import java.math.BigDecimal
import java.math.RoundingMode

/** Short toasts (shown at once on the main thread, posted to it from others) and the number formats of the quote and trade pages. */
object ToastUtils {
    /**
     * Created on first use, so a process that only toasts from the main thread never builds it.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun showToast(context: Context, msg: String?) {
        // The application context keeps the toast from holding on to an activity context.
        val toast = Runnable { Toast.makeText(context.applicationContext, msg, Toast.LENGTH_SHORT).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) toast.run() else mainHandler.post(toast)
    }
    fun showToast(context: Context, @StringRes resId: Int) = showToast(context, context.getString(resId))
    fun showToast(msg: String?) = showToast(App.instance, msg)

    /** The price rounded half-up to [precision] decimals, e.g. (3521.456, 2) -> "3521.46". */
    fun formatPrice(value: Double, precision: Int): String =
        BigDecimal.valueOf(value).setScale(precision, RoundingMode.HALF_UP).toPlainString()
    /** A volume or lots as a whole number, e.g. 2.0 -> "2". */
    fun formatVolume(value: Double): String = formatPrice(value, 0)

    /** The string resource as the popup's hint text, read through the popup's view. */
    fun formatHint(view: View, @StringRes resId: Int): CharSequence = view.context.getText(resId)

    /**
     * A null period, or a period with a null name, gives an empty label.
     */
    fun periodLabel(context: Context, period: KlinePeriodBean?): String = period?.name ?: ""

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
     * giving 28.
     */
    fun dp2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    /** The analysis lines saved for this K-line period (Hawk key "analysis_<type>_<period>"). */
    fun getAnalysisData(context: Context, period: KlinePeriodBean): List<OrderEntity> =
        Hawk.get("analysis_${period.type}_${period.period}") ?: emptyList()
}
