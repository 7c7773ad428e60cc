/*
 * Callback that a SlidingTabLayout calls on each tab tap.
 */
package tablayout

/** Told when a tab is tapped: a new tab, or the one already selected. */
interface TabSelectListener {
    fun onTabSelect(position: Int)
    fun onTabReselect(position: Int)
}
