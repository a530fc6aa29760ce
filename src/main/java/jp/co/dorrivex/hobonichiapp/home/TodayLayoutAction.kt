package jp.co.dorrivex.hobonichiapp.home

import android.view.ViewTreeObserver.OnGlobalLayoutListener

/** Action to call TodayFragment.setupViewParameters, TodayFragment.updateRecyclerAdapter & TodayFragment.hideMenusIfNeeded. */
internal class TodayLayoutAction(private val fragment: TodayFragment) : () -> Unit {
    override fun invoke() {
        val onGlobalLayoutListener: OnGlobalLayoutListener = object : OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // A fragment removed before its first layout (the tabs were rebuilt) has no
                // context left to measure with.
                if (fragment.context == null) return
                fragment.setupViewParameters()
                fragment.updateRecyclerAdapter()
                fragment.hideMenusIfNeeded()
                // Removing itself after the first pass makes these setup calls run once per
                // invoke, not on every later layout.
                fragment.contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
        // The width-dependent setup waits for the next layout pass, when contentView has been
        // measured.
        fragment.contentView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
    }
}
