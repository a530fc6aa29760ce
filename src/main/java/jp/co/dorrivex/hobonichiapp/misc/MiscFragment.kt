/*
 * Builds the main misc tab as a list of rows, most of them tied to a url, plus one row that leads
 * to the about-app screen. onCreateView inflates the layout and sets the toolbar title. It then
 * wires a MiscRecyclerAdapter fed by makeItems, together with a click handler. The handler finds
 * the tapped row by position. For TEXT rows, it picks a destination from the scheme of the row's
 * url: the mail composer, notification preferences, a developer URL opener or a web view. A
 * KEY_VALUE row opens MiscAboutAppActivity. If no context is attached, the view is returned
 * without an adapter.
 */
package jp.co.dorrivex.hobonichiapp.misc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI
import jp.co.dorrivex.hobonichiapp.commonui.MiscItem
import jp.co.dorrivex.hobonichiapp.commonui.MiscRecyclerAdapter
import jp.co.dorrivex.hobonichiapp.developer.DeveloperUtility
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp
import jp.co.dorrivex.hobonichiapp.preferences.PreferenceNotificationActivity
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager

class MiscFragment : Fragment() {
    private lateinit var recyclerAdapter: MiscRecyclerAdapter
    /**
     * Kept as a field so the click handler can reach the adapter after onCreateView returns.
     */
    private var recyclerView: RecyclerView? = null

    companion object {
        fun getInstance(): MiscFragment {
            return MiscFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // If inflation yields null, the fragment shows no view at all.
        val view = inflater.inflate(R.layout.fragment_misc, container, false)
            ?: return null

        this.recyclerView = view.findViewById<View>(R.id.misc_recycler_view) as RecyclerView
        if (this.recyclerView == null) {
            return view
        }

        val toolbar = view.findViewById<Toolbar>(R.id.misc_toolbar)
        toolbar.setTitle(R.string.misc_title)

        // Without an attached context the adapter cannot be built, so the view is returned bare
        // with only the toolbar title set.
        val context = this.context ?: return view

        // position counts separators and headers too, so it indexes the adapter's items directly;
        // the other two parameters are ignored.
        val onClick = fun(_: View, position: Int, _: Int) {
            val recyclerView = this.recyclerView!!
            val item = (recyclerView.adapter as MiscRecyclerAdapter).items[position]

            when (item.type) {
                MiscItem.Type.TEXT.rawValue -> {
                    // TEXT rows whose url is null do nothing on tap.
                    item.url?.let { url ->
                        // Dispatch on the URL scheme; anything else opens in the web view
                        val scheme = url.substringBefore(":")
                        // substringBefore returns the whole string when there is no colon, so a
                        // url like "mailto:..." gives "mailto", while a url without a colon
                        // reaches the else branch.
                        when (scheme) {
                            "mailto" -> {
                                // The full url, scheme included, is passed to the composer.
                                CommonUI.presentInquiryMailComposer(this.context!!, url)
                            }
                            "pref" -> {
                                startActivity(PreferenceNotificationActivity.intent(this.context!!))
                            }
                            "dev" -> {
                                // parentFragmentManager requires this fragment to be attached to a
                                // host when the tap happens.
                                DeveloperUtility.presentUrlOpener(parentFragmentManager)
                            }
                            else -> {
                                // https rows, and any scheme not matched above, are opened through
                                // WebViewManager with the host activity.
                                WebViewManager.startWebViewActivityForResult(this.activity, url)
                            }
                        }
                    }
                }

                MiscItem.Type.KEY_VALUE.rawValue -> {
                    // makeItems holds a single KEY_VALUE row, the about-app row carrying the
                    // version, so any KEY_VALUE tap opens that screen.
                    startActivity(MiscAboutAppActivity.intent(this.context!!))
                }

                else -> {
                }
            }
        }

        this.recyclerView?.let {
            // Unlike the about screen, a MiscItemUtil is passed here, as an empty anonymous object
            // that overrides nothing.
            this.recyclerAdapter = MiscRecyclerAdapter(
                context,
                makeItems(),
                onClick,
                object : MiscRecyclerAdapter.ViewHolder.MiscItemUtil {
                }
            )
            it.adapter = this.recyclerAdapter
            val layoutManager = LinearLayoutManager(context)
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            it.layoutManager = layoutManager
        }

        return view
    }

    /**
     * Returns an empty list when the fragment has no context, because getString needs one.
     */
    private fun makeItems(): List<MiscItem> {
        val context = this.context
        if (context == null) {
            return emptyList()
        }

        // Top to bottom: separator, untitled header, separator open the first block; each HEADER
        // row starts a titled block, ROW_SEPARATOR splits rows inside a block, and the list ends
        // with the same untitled-header pattern.
        val items: MutableList<MiscItem> = mutableListOf()
        items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))
        items.add(MiscItem(MiscItem.Type.HEADER_NO_TITLE.rawValue))
        items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))
        items.add(
            MiscItem(
                MiscItem.Type.TEXT.rawValue,
                context.getString(R.string.misc_faq),
                null,
                url = "https://www.diary-maker.example/pl/app_faq/index.html"
            )
        )
        items.add(MiscItem(MiscItem.Type.ROW_SEPARATOR.rawValue))
        items.add(
            MiscItem(
                MiscItem.Type.TEXT.rawValue,
                context.getString(R.string.misc_inquiries),
                null,
                url = "mailto:inquiry@diary-maker.example"
            )
        )
        items.add(MiscItem(MiscItem.Type.ROW_SEPARATOR.rawValue))
        // Passes false to getVersionName where the about screen passes true; tapping this row goes
        // through the KEY_VALUE branch above.
        items.add(
            MiscItem(
                MiscItem.Type.KEY_VALUE.rawValue,
                context.getString(R.string.misc_about_app),
                DorrivexApp.getVersionName(false),
            )
        )
        items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))

        // Taps on titled headers fall into the handler's empty else branch.
        items.add(
            MiscItem(
                MiscItem.Type.HEADER.rawValue,
                context.getString(R.string.misc_escape_clause_title)
            )
        )
        items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))
        items.add(
            MiscItem(
                MiscItem.Type.TEXT.rawValue,
                context.getString(R.string.misc_legal_descriptions),
                null,
                url = "https://www.diary-maker.example/store/conditions_of_use.html"
            )
        )
        items.add(MiscItem(MiscItem.Type.ROW_SEPARATOR.rawValue))
        items.add(
            MiscItem(
                MiscItem.Type.TEXT.rawValue,
                context.getString(R.string.misc_privacy_statement),
                null,
                url = "https://www.diary-maker.example/app/privacy/index.html"
            )
        )
        items.add(MiscItem(MiscItem.Type.ROW_SEPARATOR.rawValue))
        items.add(
            MiscItem(
                MiscItem.Type.TEXT.rawValue,
                context.getString(R.string.misc_terms),
                null,
                url = "https://www.diary-maker.example/app/terms/index.html"
            )
        )
        items.add(MiscItem(MiscItem.Type.ROW_SEPARATOR.rawValue))
        items.add(
            MiscItem(
                MiscItem.Type.TEXT.rawValue,
                context.getString(R.string.misc_security_policy),
                null,
                url = "https://www.diary-maker.example/policy/security.html"
            )
        )
        items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))

        items.add(
            MiscItem(
                MiscItem.Type.HEADER.rawValue,
                context.getString(R.string.misc_about_title)
            )
        )
        items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))
        items.add(
            MiscItem(
                MiscItem.Type.TEXT.rawValue,
                context.getString(R.string.misc_about_paper),
                null,
                url = "https://www.diary-maker.example/help/"
            )
        )
        items.add(MiscItem(MiscItem.Type.ROW_SEPARATOR.rawValue))
        items.add(
            MiscItem(
                MiscItem.Type.TEXT.rawValue,
                context.getString(R.string.misc_about_company),
                null,
                url = "https://www.diary-company.example"
            )
        )
        items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))

        items.add(MiscItem(MiscItem.Type.HEADER_NO_TITLE.rawValue))
        items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))

        // toList() returns a copy, so the adapter never holds the mutable builder list.
        return items.toList()
    }
}
