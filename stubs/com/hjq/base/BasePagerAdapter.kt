// Stand-in for the com.hjq.base library (not served by any registry): only the members this app calls.
package com.hjq.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter

/** ViewPager adapter over a list of fragments; only the current page is resumed. */
open class BasePagerAdapter<F : Fragment>(activity: FragmentActivity) :
    FragmentPagerAdapter(activity.supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = ArrayList<F>()

    fun addFragment(fragment: F) {
        fragments.add(fragment)
        notifyDataSetChanged()
    }

    /** Index of the first page of the given class, -1 when there is none. */
    fun getFragmentIndex(fragmentClass: Class<out Fragment?>?): Int {
        return fragments.indexOfFirst { it.javaClass == fragmentClass }
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
