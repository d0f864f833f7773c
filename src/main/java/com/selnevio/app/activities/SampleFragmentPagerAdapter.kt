/*
 * Supplies the five tutorial slide fragments to a pager, creating a new fragment whenever the
 * pager asks for a position.
 */
package com.selnevio.app.activities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.selnevio.app.fragments.tutorial.SlideFour
import com.selnevio.app.fragments.tutorial.SlideOne
import com.selnevio.app.fragments.tutorial.SlidePremium
import com.selnevio.app.fragments.tutorial.SlideThree
import com.selnevio.app.fragments.tutorial.SlideTwo

class SampleFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(
    fm
) {

    private var currentPosition = 0

    override fun getItem(position: Int): Fragment {
        // Records the last position requested; FragmentPagerAdapter also asks for pages next to
        // the visible one, so this need not be the slide on screen.
        currentPosition = position
        return when (position) {
            0 -> SlideOne()
            1 -> SlideTwo()
            2 -> SlideThree()
            3 -> SlideFour()
            4 -> SlidePremium()
            else -> SlideOne()
        }
    }

    /**
     * Must match the positions handled in getItem; position 4 is the premium slide that
     * TutorialActivity treats as last.
     */
    override fun getCount(): Int {
        return 5
    }
}
