/*
 * Starts TestServer, builds MainActivity and walks its pager through pages 0, 2 and 1, printing
 * each page's title and the text of its laid-out rows once they are filled, then draws the whole
 * window into a PNG. rows finds the current page's RecyclerView through the fragment tag, and
 * texts flattens each row depth-first into its TextView texts. main runs the same test through
 * JUnitCore, prints each failure's trace and turns the outcome into the process exit status.
 */
package com.peltalix.www.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.peltalix.www.R
import com.peltalix.www.TestServer
import com.peltalix.www.activity.MainActivity
import com.peltalix.www.activity.idleUntil
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/** The start (mvn -Pstart test): MainActivity with the stand-in; prints the rows of the first pages, writes a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartMain {
    @Test
    fun start() {
        TestServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.binding.viewPager
        idleUntil { pager.adapter != null }
        // A page is ready when it has at least one laid-out row and no row's joined text contains
        // "--"; both are checked again on every poll.
        val shown = { rows(activity).isNotEmpty() && rows(activity).none { "--" in it } }
        for (page in listOf(0, 2, 1)) {
            pager.currentItem = page
            idleUntil(shown)
            // Titles are indexed by page number, so page 2 prints under hot_contract even though
            // it is visited second.
            println("== " + activity.getString(listOf(R.string.watchlist, R.string.main_contract, R.string.hot_contract)[page]))
            rows(activity).forEach(::println)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.screenshot", "start-screenshot.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    /** The texts of each row of the page shown. */
    private fun rows(activity: MainActivity): List<String> {
        // FragmentStateAdapter tags its fragments "f" plus the item id, which is the position by
        // default; until the fragment, its view and rv exist the list is empty, so the page counts
        // as not ready.
        val rv = activity.supportFragmentManager.findFragmentByTag("f" + activity.binding.viewPager.currentItem)
            ?.view?.findViewById<ViewGroup>(R.id.rv) ?: return emptyList()
        return (0 until rv.childCount).map { texts(rv.getChildAt(it)).joinToString(" | ") }
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartMain::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
