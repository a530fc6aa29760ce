/*
 * Reads the query from the referenced EditText; if non-empty, dismisses the popup menu and
 * searches the web view, returning whether a search ran.
 */
package jp.co.dorrivex.hobonichiapp.home

import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class TodayPopupSearchAction(
    private val fragment: TodayFragment,
    private val searchEditText: Ref.ObjectRef<EditText>
) : () -> Boolean {
    override fun invoke(): Boolean {
        return searchEditText.element?.text.toString().let { query ->
            query.isNotEmpty().apply {
                if (this) {
                    fragment.popupMenu?.dismiss()
                    fragment.searchTextInWebView(query)
                }
            }
        }
    }
}
