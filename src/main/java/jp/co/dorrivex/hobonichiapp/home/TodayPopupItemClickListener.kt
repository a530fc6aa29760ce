/*
 * Runs the item util's search action on click, whichever view was clicked.
 */
package jp.co.dorrivex.hobonichiapp.home

import android.view.View

internal class TodayPopupItemClickListener(private val itemUtil: TodayPopupItemUtil) : View.OnClickListener {
    override fun onClick(v: View?) {
        itemUtil.doSearch.invoke()
    }
}
