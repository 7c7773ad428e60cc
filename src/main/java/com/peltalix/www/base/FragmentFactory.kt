/*
 * Builds a fragment by reflection; a class without a no-argument constructor throws.
 */
package com.peltalix.www.base

import androidx.fragment.app.Fragment

/** Creates pager fragments through their no-argument constructor. */
object FragmentFactory {
    fun <T : Fragment> newClassInstance(cls: Class<T>): T = cls.getDeclaredConstructor().newInstance()
}
