/*
 * Builds the two service tabs through showTabs; each page is a fresh ServicesListFragment that
 * learns its tab from the "index" argument.
 */
package com.peltalix.www.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.peltalix.www.R
import com.peltalix.www.fragment.ServicesListFragment

/** The services to sign in to, in two tabs: real ("index" 0) and simulate (1); a choice returns result 111 with "name". */
class ServicesActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val titles = listOf(getString(R.string.service_real), getString(R.string.service_simulate))
        showTabs(titles, object : FragmentStateAdapter(this) {
            override fun getItemCount() = titles.size
            // Makes a new fragment on each call; the state adapter keeps and restores the
            // fragments it has made.
            override fun createFragment(position: Int) =
                ServicesListFragment().apply { arguments = Bundle().apply { putInt("index", position) } }
        })
    }
}
