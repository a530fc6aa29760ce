/*
 * Delegates to the given search action and returns its result unchanged.
 */
package jp.co.dorrivex.hobonichiapp.home

internal class TodayPopupConfirmAction(private val doSearch: TodayPopupSearchAction) : () -> Boolean {
    override fun invoke() = doSearch.invoke()
}
