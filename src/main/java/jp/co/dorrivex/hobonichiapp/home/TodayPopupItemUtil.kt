/*
 * Supplies click listeners and the edit text for the Today popup's menu cells. A search cell gets
 * a TodayPopupItemClickListener on this object. Each icon button, by its index, opens one store
 * URL in the fragment and dismisses the popup. The edit text is read through the shared reference
 * at call time, the same reference doSearch uses.
 */
package jp.co.dorrivex.hobonichiapp.home

import android.view.View
import android.widget.EditText
import jp.co.dorrivex.hobonichiapp.commonui.MiscItem
import jp.co.dorrivex.hobonichiapp.commonui.MiscRecyclerAdapter
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager
import kotlin.jvm.internal.Ref

/**
 * The Today popup menu's cells: the search field with its search button, and the icon buttons,
 * which open the store pages in the order of iconButtonsUrls.
 */
internal class TodayPopupItemUtil(
    private val fragment: TodayFragment,
    private val editText: Ref.ObjectRef<EditText>
) : MiscRecyclerAdapter.ViewHolder.MiscItemUtil {

    val doSearch = TodayPopupSearchAction(fragment, editText)

    override fun getEditText(item: MiscItem): EditText? {
        return editText.element
    }

    override fun getOnClickListener(item: MiscItem, index: Int): View.OnClickListener? {
        return when (item.type) {
            MiscItem.Type.SEARCH.rawValue -> TodayPopupItemClickListener(this)
            // Indexes 0, 1 and 2 map to STORE, TECHO_STORE and ONLINE_STORE; an index of 3 or more
            // gets no listener.
            MiscItem.Type.ICON_BUTTONS.rawValue -> iconButtonsUrls().getOrNull(index)?.let { url ->
                View.OnClickListener { onClickStoreButton(url) }
            }
            else -> null
        }
    }

    private fun iconButtonsUrls(): List<String> {
        val urls = ArrayList<String>()
        urls.add(WebViewManager.WebUrl.STORE.rawValue)
        urls.add(WebViewManager.WebUrl.TECHO_STORE.rawValue)
        urls.add(WebViewManager.WebUrl.ONLINE_STORE.rawValue)
        return urls.toList()
    }

    private fun onClickStoreButton(url: String?) {
        fragment.openUrl(url)
        fragment.popupMenu?.dismiss()
    }
}
