/*
 * Shows an about-app screen as a vertical list with the version, a row that opens the libraries
 * text in MiscTextViewActivity, and a row that clears cached web and HTTP data. onCreate builds a
 * fixed list of MiscItem rows and hands it to MiscRecyclerAdapter with a click handler. Separators
 * and untitled headers are rows of their own in that list. The handler finds the tapped row by its
 * position in the adapter's items and branches on the row's type. Clearing the cache shows a
 * full-screen progress overlay that stays up until cookie removal reports back.
 */
package jp.co.dorrivex.hobonichiapp.misc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.dorrivex.hobonichiapp.HttpClientManager
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI
import jp.co.dorrivex.hobonichiapp.commonui.MiscItem
import jp.co.dorrivex.hobonichiapp.commonui.MiscRecyclerAdapter
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp

class MiscAboutAppActivity : AppCompatActivity() {
    private lateinit var recyclerAdapter: MiscRecyclerAdapter

    /**
     * Overlay and spinner are looked up in onCreate; the safe calls in showProgress and
     * hideProgress do nothing if the layout lacks them.
     */
    private var progressBackground: View? = null
    private var progressBar: ProgressBar? = null

    companion object {
        fun intent(context: Context): Intent {
            return Intent(context, MiscAboutAppActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_misc_recycler_view)

        val context = this
        CommonUI.changeStatusBarColor(context, window)

        val recyclerView = findViewById<RecyclerView>(R.id.misc_recycler_view)

        val toolbar = findViewById<Toolbar>(R.id.misc_toolbar)
        toolbar.setTitle(R.string.misc_about_app)
        toolbar.setNavigationIcon(R.drawable.go_back)
        toolbar.setNavigationOnClickListener { finish() }

        progressBackground = findViewById<View>(R.id.progress_background)
        progressBar = findViewById<ProgressBar>(R.id.progress)
        // Returning true consumes every touch on the overlay, so rows beneath it cannot be tapped
        // while clearing runs.
        progressBackground?.setOnTouchListener { _, _ -> true }

        // position counts every row, separators and headers included, so it matches the index in
        // items; the other two parameters are ignored.
        val onClick = fun(_: View, position: Int, _: Int) {
            val miscItem = (recyclerView.adapter as MiscRecyclerAdapter).items[position]

            when (miscItem.type) {
                MiscItem.Type.TEXT.rawValue -> {
                    // Keeps the tapped row's type and title but fetches the text from
                    // DorrivexApp.getLibrariesWeUse() again at tap time instead of reusing the
                    // row's stored value.
                    val item = MiscItem(
                        miscItem.type,
                        miscItem.title,
                        DorrivexApp.getLibrariesWeUse()
                    )
                    startActivity(MiscTextViewActivity.intent(context, item))
                }

                MiscItem.Type.TEXT_BUTTON.rawValue -> {
                    clearWebCache()
                }

                else -> {
                }
            }
        }

        // List order is screen order: each block opens with separator, untitled header, separator,
        // and ROW_SEPARATOR splits rows inside a block.
        val items: MutableList<MiscItem> = mutableListOf()
        items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))
        items.add(MiscItem(MiscItem.Type.HEADER_NO_TITLE.rawValue))
        items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))

        items.add(
            MiscItem(
                MiscItem.Type.KEY_VALUE.rawValue,
                getString(R.string.misc_version),
                DorrivexApp.getVersionName(true)
            )
        )
        items.add(MiscItem(MiscItem.Type.ROW_SEPARATOR.rawValue))
        items.add(
            MiscItem(
                MiscItem.Type.TEXT.rawValue,
                getString(R.string.misc_libraries_we_use),
                DorrivexApp.getLibrariesWeUse(),
            )
        )
        items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))

        items.add(MiscItem(MiscItem.Type.HEADER_NO_TITLE.rawValue))
        items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))

        items.add(
            MiscItem(
                MiscItem.Type.TEXT_BUTTON.rawValue,
                getString(R.string.misc_clear_cache)
            )
        )
        items.add(MiscItem(MiscItem.Type.SECTION_SEPARATOR.rawValue))


        // toList() hands the adapter a read-only copy, so later changes to items would not reach
        // it; no item utility is passed here.
        this.recyclerAdapter = MiscRecyclerAdapter(
            context,
            items.toList(),
            onClick,
            null,
        )
        recyclerView.adapter = this.recyclerAdapter
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager

    }

    private fun clearWebCache() {
        // A WebView is created only to reach clearCache; passing true removes disk-cached files as
        // well as memory ones.
        val webView = WebView(this)

        showProgress()

        webView.clearCache(true)

        val cookieManager = CookieManager.getInstance()
        // NOTE: 全消え
        cookieManager.removeAllCookies {
            // Runs when the asynchronous cookie removal finishes, so the overlay stays up until
            // then.
            hideProgress()
        }

        // Runs right after cookie removal starts rather than inside its callback, so hiding the
        // overlay does not wait for this step.
        HttpClientManager.evictCache()
    }

    private fun showProgress() {
        progressBackground?.visibility = View.VISIBLE
        progressBar?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBackground?.visibility = View.GONE
        progressBar?.visibility = View.GONE
    }
}
