/*
 * Shows the user's browsing history from the last thirty days as a swipeable list and opens a
 * tapped entry in the web view. On each start the activity subscribes to the history query and
 * rebuilds the adapter's rows from every emitted list, putting a separator row between
 * neighbouring entries; on stop it drops that subscription. Swiping a row removes its URL from
 * history in the background and shows a message if that fails. A web view result flagged to go
 * home is passed back to this activity's caller, and the activity then finishes.
 */
package jp.co.dorrivex.hobonichiapp.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.concurrent.CancellationException
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI
import jp.co.dorrivex.hobonichiapp.database.BookmarkItem
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager
import jp.co.dorrivex.hobonichiapp.history.HistoryListRecyclerAdapter.BookmarkListItem
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager

/**
 * Database work runs on the io scheduler and its results are handled on the main thread, and each
 * subscription is bound to the lifecycle so it is disposed at the matching lifecycle event.
 */
class HistoryListActivity : RxAppCompatActivity() {

    /**
     * Holds the current history subscription so it can be disposed; it is null while nothing is
     * subscribed or after the stream has completed or failed.
     */
    private var historiesObserver: DatabaseManager.BookmarkObserver? = null

    /**
     * Set in onCreate, which runs before onStart first reads it through the history observer.
     */
    private lateinit var recyclerAdapter: HistoryListRecyclerAdapter

    companion object {

        fun intent(context: Context): Intent {
            return Intent(context, HistoryListActivity::class.java)
        }

        fun startHistoryListActivityForResult(activity: FragmentActivity?) {
            // A null activity makes this a no-op, so callers can pass a fragment's possibly
            // missing activity without checking it.
            if (activity == null) {
                return
            }
            val requestCode = DorrivexApp.RequestCode.HISTORY_LIST.rawValue
            activity.startActivityForResult(intent(activity), requestCode)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_misc_recycler_view)

        // Configure status bar
        val context: Context = this
        CommonUI.changeStatusBarColor(context, window)

        val recyclerView = findViewById<RecyclerView>(R.id.misc_recycler_view)

        val toolbar = findViewById<Toolbar>(R.id.misc_toolbar)
        toolbar.setTitle(R.string.history_list_title)
        toolbar.setNavigationIcon(R.drawable.go_back)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Configure Recycler adapter
        val onItemClickListener: (View, Int, Int) -> Unit = { _, position, _ ->
            val recyclerAdapter = recyclerView.adapter as HistoryListRecyclerAdapter
            val listItem = recyclerAdapter.items[position]
            when (listItem.type) {
                // Only history rows with a non-null URL open the web view; a tap on a separator
                // row has no effect.
                BookmarkListItem.Type.HISTORY -> {
                    val bookmarkItem = listItem.item
                    if (bookmarkItem != null) {
                        val url = bookmarkItem.url
                        if (url != null) {
                            WebViewManager.startWebViewActivityForResult(this, url)
                        }
                    }
                }
                else -> {
                }
            }
        }
        // Starts empty; the rows are filled in by the history observer once onStart subscribes.
        recyclerAdapter = HistoryListRecyclerAdapter(
            context,
            ArrayList<BookmarkListItem>(),
            onItemClickListener)
        recyclerView.setAdapter(recyclerAdapter)

        // Configure swipe-to-delete
        val callback = object : CommonUI.SwipeToDeleteTouchHelperCallback(this) {
            // The deletion is keyed by URL, so every stored history entry that matches that URL is
            // the target; a separator row has no item, so swiping it deletes nothing.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.getAdapterPosition()
                val listItem = recyclerAdapter.items[position]
                val bookmarkItem = listItem.item
                if (bookmarkItem != null) {
                    val url = bookmarkItem.url
                    if (url != null) {
                        DatabaseManager.removeHistoryCompletable(url)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .bindToLifecycle(this@HistoryListActivity)
                            .subscribe(object : DatabaseManager.BookmarkCompletableObserver() {
                                override fun onError(t: Throwable) {
                                    super.onError(t)
                                    // A cancellation is treated as a normal teardown rather than a
                                    // failure, so the user is not shown an error for it.
                                    if (t is CancellationException) {
                                        return
                                    }
                                    CommonUI.showMessageWithId(
                                        supportFragmentManager,
                                        R.string.message_delete_histories_failed)
                                }
                            })
                    }
                }
            }
        }
        ItemTouchHelper(callback).attachToRecyclerView(recyclerView)

        // Configure Recycler layout
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        // Reversing the layout and stacking from the end puts adapter index 0 at the bottom, and
        // the list fills upward from there.
        linearLayoutManager.reverseLayout = true
        linearLayoutManager.stackFromEnd = true
        recyclerView.setLayoutManager(linearLayoutManager)

    }

    override fun onStart() {
        super.onStart()
        startHistoriesObserver()
    }

    override fun onStop() {
        // Disposing before super.onStop stops the observer from touching the adapter while the
        // activity is stopped; onStart subscribes again.
        stopHistoriesObserver()
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            DorrivexApp.RequestCode.WEB_VIEW.rawValue -> when (resultCode) {
                RESULT_OK -> {
                }
                // When the web view asks to go home, the same cancel result and data are handed
                // back to this activity's caller, and the activity closes so that request can
                // carry on up the stack.
                RESULT_CANCELED -> if (data != null) {
                    if (data.getBooleanExtra("web_view_needs_to_go_home", false)) {
                        setResult(RESULT_CANCELED, data)
                        finish()
                    }
                }
            }
        }
    }

    private fun startHistoriesObserver() {
        // Disposing any earlier subscription first keeps more than one observer from writing into
        // the adapter at once.
        stopHistoriesObserver()

        // Only histories of the last 30 days
        val limitDate = Date(Date().time - 2592000000L)

        historiesObserver = object : DatabaseManager.BookmarkObserver() {
            override fun onNext(t: List<BookmarkItem>) {
                super.onNext(t)
                val items = ArrayList<BookmarkListItem>()
                // For three history items the rows become HISTORY, SEPARATOR, HISTORY, SEPARATOR,
                // HISTORY, so there are five rows; a single item gives one row, and an empty list
                // gives none.
                var first = true
                for (bookmarkItem in t) {
                    // Separator between consecutive history items
                    if (first) {
                        first = false
                    } else {
                        items.add(BookmarkListItem(BookmarkListItem.Type.SECTION_SEPARATOR, null))
                    }
                    items.add(BookmarkListItem(BookmarkListItem.Type.HISTORY, bookmarkItem))
                }
                // The whole list is swapped and fully redrawn on each emission rather than being
                // diffed.
                recyclerAdapter.items = items
                recyclerAdapter.notifyDataSetChanged()
            }

            override fun onComplete() {
                super.onComplete()
                // Clearing the field once the stream ends keeps stopHistoriesObserver from
                // disposing an observer that has already finished.
                historiesObserver = null
            }

            override fun onError(t: Throwable) {
                super.onError(t)
                // On failure the list is cleared, so the screen shows no entries rather than
                // possibly stale ones.
                recyclerAdapter.items = ArrayList()
                recyclerAdapter.notifyDataSetChanged()
                historiesObserver = null
            }
        }

        DatabaseManager.historiesObservable(limitDate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .bindToLifecycle(this)
            .subscribe(historiesObserver!!)
    }

    private fun stopHistoriesObserver() {
        if (historiesObserver != null) {
            historiesObserver!!.dispose()
            historiesObserver = null
        }
    }

}
