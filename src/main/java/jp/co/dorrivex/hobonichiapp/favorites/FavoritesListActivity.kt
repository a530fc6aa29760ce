/*
 * Shows the user's saved bookmarks as a vertical list, two bookmarks per row, and lets each one be
 * opened, edited or deleted. Between onStart and onStop a database subscription rebuilds the row
 * list on each emission. The adapter is refreshed only after the first layout pass has measured
 * the screen width. Row callbacks open the web view, the compose screen for editing, or a
 * confirmation dialog for deleting. Results from the compose screen are written back to the
 * database on an IO thread. The row list and a pending scroll position are kept across recreation
 * through the Pikkel delegate.
 */
package jp.co.dorrivex.hobonichiapp.favorites

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.trello.rxlifecycle2.kotlin.bindToLifecycle

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.CancellationException

import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI
import jp.co.dorrivex.hobonichiapp.database.BookmarkItem
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager
import jp.co.dorrivex.hobonichiapp.isEqualList
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager

import kotlin.properties.ReadWriteProperty

/**
 * Implements Pikkel by forwarding every call to pikkelDelegate, so properties declared with
 * state(...) are written to and read from the instance-state bundle.
 */
class FavoritesListActivity: RxAppCompatActivity(), Pikkel {
    private lateinit var contentView: FrameLayout
    lateinit var recyclerView: RecyclerView
    private val pikkelDelegate = PikkelDelegate()

    // saved editable parameters
    private var items: List<FavoritesListCellItem> by state(emptyList())
    /**
     * First visible row to scroll back to after recreation; -1 means no scroll is pending.
     */
    private var savedItemIndex: Int by state(-1)

    // normal editable parameters
    private var favoritesObserver: DatabaseManager.BookmarkObserver? = null

    private lateinit var recyclerAdapter: FavoritesListRecyclerAdapter
    /**
     * Usable cell width in pixels once setupViewParameters has run; it stays -1 until the first
     * layout.
     */
    var viewWidth = -1
    /**
     * UNKNOWN blocks updateRecyclerAdapter until the width has been measured.
     */
    var viewWidthSize = FavoritesListRecyclerAdapter.ViewHolder.ViewWidthSize.UNKNOWN

    /////////////////////////////////////////////////
    // Activity Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Pikkel delegate
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.activity_favorites_list)
        CommonUI.changeStatusBarColor(this, window)

        contentView = findViewById(R.id.content_view)
        recyclerView = findViewById(R.id.recycler_view)

        // toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.favorites_list_title)
        toolbar.setNavigationIcon(R.drawable.go_back)
        toolbar.setNavigationOnClickListener { finish() }

        // RecycleView
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                setupViewParameters()
                updateRecyclerAdapter()

                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
            }
        })
        // Bridge the view holders call for size and actions. The getters read viewWidth and
        // viewWidthSize at call time, so they see the values set after layout.
        val itemUtil = object: FavoritesListRecyclerAdapter.ViewHolder.FavoritesListCellItemUtil {
            override fun getViewWidth(cellItem: FavoritesListCellItem): Int {
                return viewWidth
            }

            override fun getViewWidthSize(cellItem: FavoritesListCellItem): FavoritesListRecyclerAdapter.ViewHolder.ViewWidthSize {
                return viewWidthSize
            }

            // index picks the left (0) or right (1) half of the row. Any other index, an empty
            // half or a bookmark without a URL makes the click do nothing.
            override fun getOnClickListener(cellItem: FavoritesListCellItem, index: Int): View.OnClickListener {
                return View.OnClickListener {
                    getItem(cellItem, index)?.let {
                        it.url?.let {
                            WebViewManager.startWebViewActivityForResult(this@FavoritesListActivity, it)
                        }
                    }
                }
            }

            override val activity: Activity
                get() = this@FavoritesListActivity

            override fun editItem(item: BookmarkItem) {
                editFavoriteItem(this@FavoritesListActivity, item)
            }

            override fun deleteItem(item: BookmarkItem) {
                presentDeleteDialog(supportFragmentManager, item)
            }

            fun getItem(cellItem: FavoritesListCellItem, index: Int): BookmarkItem? {
                return when (index) {
                    0 -> cellItem.item1
                    1 -> cellItem.item2
                    else -> null
                }
            }
        }
        // The adapter starts with the restored or empty items; its row-click callback is left
        // empty, because clicks are handled per half through itemUtil.
        val recyclerAdapter =
            FavoritesListRecyclerAdapter(this, items, itemUtil, { _: View, _: Int, _: Int ->
            })
        this.recyclerAdapter = recyclerAdapter
        recyclerView.setAdapter(recyclerAdapter)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.setLayoutManager(layoutManager)
    }

    override fun onStart() {
        super.onStart()

        // The subscription exists only while the activity is started, and onStop disposes it, so
        // database changes made while the activity is stopped are picked up by a fresh
        // subscription on the next start.
        startFavoritesObserver()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The scroll position must be captured into savedItemIndex before the delegate writes the
        // bundle, or the old value would be saved.
        saveItemIndex()
        saveInstanceState(outState)
    }

    override fun onStop() {
        stopFavoritesObserver()

        super.onStop()
    }

    /////////////////////////////////////////////////
    // Activity callback

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            DorrivexApp.RequestCode.BOOKMARK.rawValue -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.let {
                        // Without a URL the bookmark cannot be identified, so the whole result is
                        // dropped.
                        val url = it.getStringExtra("bookmark_extra_url") ?: return
                        val title = it.getStringExtra("bookmark_extra_title")
                        val notes = it.getStringExtra("bookmark_extra_notes")

                        // The compose screen reports a delete through a flag. Otherwise title and
                        // notes, which may be null, are written to the bookmark with this URL.
                        if (it.getBooleanExtra("bookmark_extra_delete", false)) {
                            DatabaseManager.removeFavoriteCompletable(url)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .bindToLifecycle(this)
                                .subscribe(object: DatabaseManager.BookmarkCompletableObserver() {
                                    override fun onError(e: Throwable) {
                                        super.onError(e)

                                        // RxLifecycle ends a bound Completable with a
                                        // CancellationException when the lifecycle ends. That case
                                        // is not treated as a failure, so no message is shown.
                                        if (e is CancellationException) {
                                            return
                                        }

                                        CommonUI.showMessageWithId(supportFragmentManager, R.string.message_delete_favorites_failed)
                                    }
                                })
                        } else {
                            DatabaseManager.updateFavoriteCompletable(url, title, notes)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .bindToLifecycle(this@FavoritesListActivity)
                                .subscribe(object: DatabaseManager.BookmarkCompletableObserver() {
                                    override fun onError(e: Throwable) {
                                        super.onError(e)

                                        if (e is CancellationException) {
                                            return
                                        }

                                        CommonUI.showMessageWithId(supportFragmentManager, R.string.message_update_favorites_failed)
                                    }
                                })
                        }
                    }
                }
            }

            DorrivexApp.RequestCode.WEB_VIEW.rawValue -> {
                // A web view that asks to go home returns CANCELED with a flag. This screen passes
                // the same data up and finishes, so each screen on the way back to the caller can
                // do the same.
                if ((resultCode == Activity.RESULT_CANCELED) && (data != null)) {
                    val needsToGoHome = data.getBooleanExtra("web_view_needs_to_go_home", false)
                    if (needsToGoHome) {
                        setResult(Activity.RESULT_CANCELED, data)
                        finish()
                    }
                }
            }
        }
    }

    /**
     * An emission can arrive before layout. Its rows are then only stored, and the global-layout
     * callback calls this again once the width is known.
     */
    fun updateRecyclerAdapter() {
        if (viewWidthSize == FavoritesListRecyclerAdapter.ViewHolder.ViewWidthSize.UNKNOWN) {
            return
        }

        // The saved scroll position is applied before notifying, while it is still pending.
        restoreItemIndex()
        recyclerAdapter.notifyDataSetChanged()
    }

    /////////////////////////////////////////////////
    // View / Orientation change

    fun setupViewParameters() {
        // Example at density 2.0: max is 1024px and large is 828px. A width of 1200 is capped to
        // 1024 and marked MAX. A width of 900 becomes LARGE, and 700 stays NORMAL. In each case
        // the result is then reduced by twice the half-spacing.
        viewWidth = contentView.width

        // Margin
        val spaceInPx = resources.getDimensionPixelSize(R.dimen.FavoritesListCellHalfSpacing)
        val densityScale = resources.displayMetrics.density
        val maxWidthInPx = (RECYCLER_VIEW_MAX_WIDTH * densityScale).toInt()
        val largeWidthInPx = (RECYCLER_VIEW_LARGE_WIDTH * densityScale).toInt()

        viewWidthSize = FavoritesListRecyclerAdapter.ViewHolder.ViewWidthSize.NORMAL
        if (viewWidth >= maxWidthInPx) {
            // cap the list at the max width and center it horizontally
            viewWidth = maxWidthInPx
            // Only the MAX branch changes the recycler's layout params: it gets the capped width,
            // centred, with margins on all sides.
            var layoutParams =
                LinearLayout.LayoutParams(viewWidth, contentView.height)
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            layoutParams.setMargins(spaceInPx, spaceInPx, spaceInPx, spaceInPx)
            recyclerView.setLayoutParams(layoutParams)

            viewWidthSize = FavoritesListRecyclerAdapter.ViewHolder.ViewWidthSize.MAX

        } else if (viewWidth >= largeWidthInPx) {
            viewWidthSize = FavoritesListRecyclerAdapter.ViewHolder.ViewWidthSize.LARGE
        }

        // Half-spacing on both the left and right edges leaves the width that cells may use.
        viewWidth -= (spaceInPx * 2)
    }

    private fun saveItemIndex() {
        val linearLayoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        // If no row is visible this yields RecyclerView.NO_POSITION (-1), which restoreItemIndex
        // treats as nothing to restore.
        savedItemIndex = linearLayoutManager.findFirstVisibleItemPosition()
    }

    /**
     * One-shot: the index is cleared after use, and it is dropped if the restored list is now
     * shorter than the saved position.
     */
    private fun restoreItemIndex() {
        if (savedItemIndex < 0) {
            return
        }

        // sanity check
        if (savedItemIndex < recyclerAdapter.items.size) {
            recyclerView.scrollToPosition(savedItemIndex)
        }
        savedItemIndex = -1
    }

    /////////////////////////////////////////////////
    // Main functions

    private fun startFavoritesObserver() {
        // Any earlier subscription is disposed first, so two observers never feed the list at
        // once.
        stopFavoritesObserver()

        val favoritesObserver = object: DatabaseManager.BookmarkObserver() {
            override fun onNext(newList: List<BookmarkItem>) {
                super.onNext(newList)

                // pair up the bookmarks, two per cell, newest first
                var item1: FavoritesListCellItem? = null
                val list = arrayListOf<FavoritesListCellItem>()
                // The database order is reversed, then paired. Example: [A, B, C] becomes [C, B,
                // A], giving the rows (C, B) and (A, empty). An odd count always leaves the last
                // row with item2 null.
                newList.reversed().forEach {
                    if (item1 == null) {
                        item1 = FavoritesListCellItem(it)
                        list.add(item1 as FavoritesListCellItem)
                    } else {
                        // item1 non-null
                        item1?.item2 = it
                        item1 = null
                    }
                }
                // An immutable copy is stored, so the state property and the adapter do not share
                // the working list.
                items = list.toList()

                // An emission equal to the shown rows causes no redraw and no scroll reset.
                updateRecyclerAdapterIfNeeded()
            }

            override fun onError(e: Throwable) {
                super.onError(e)

                // The field is cleared on termination, so stopFavoritesObserver does not dispose
                // an observer that has already finished.
                this@FavoritesListActivity.favoritesObserver = null
            }

            override fun onComplete() {
                super.onComplete()

                this@FavoritesListActivity.favoritesObserver = null
            }
        }
        this.favoritesObserver = favoritesObserver
        DatabaseManager.favoritesObservable(null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .bindToLifecycle(this)
            .subscribe(favoritesObserver)
    }

    private fun stopFavoritesObserver() {
        favoritesObserver?.dispose();

        favoritesObserver = null
    }

    private fun updateRecyclerAdapterIfNeeded() {
        // The adapter is replaced and refreshed only when isEqualList reports that the new rows
        // differ.
        if ((items isEqualList recyclerAdapter.items) == false) {
            recyclerAdapter.items = items
            updateRecyclerAdapter()
        }
    }

    /////////////////////////////////////////////////
    // Events

    fun editFavoriteItem(activity: Activity, item: BookmarkItem) {
        // The compose screen's result comes back through the BOOKMARK branch of onActivityResult.
        val intent = FavoritesComposeActivity.intentForUpdatingBookmark(activity, item)
        activity.startActivityForResult(intent, DorrivexApp.RequestCode.BOOKMARK.rawValue)
    }

    fun presentDeleteDialog(
        fragmentManager: FragmentManager,
        item: BookmarkItem
    ) {
        // The tag lets the fragment manager find the dialog again after recreation.
        VerifyDeleteDialogFragment.newInstance(item)
            .show(fragmentManager, "verify_delete_dialog")
    }

    /////////////////////////////////////////////////
    // DeleteDialogFragment

    class VerifyDeleteDialogFragment: DialogFragment() {
        companion object {
            const val URL_KEY = "url_key"
            const val TITLE_KEY = "title_key"

            /**
             * Only non-null fields are stored. The dialog cannot be dismissed by back or an
             * outside tap, so the user must press one of its two buttons.
             */
            fun newInstance(item: BookmarkItem): VerifyDeleteDialogFragment {
                val fragment = VerifyDeleteDialogFragment()
                val arguments = Bundle()

                item.url?.let { arguments.putString(URL_KEY, it) }
                item.title?.let { arguments.putString(TITLE_KEY, it) }

                fragment.arguments = arguments
                fragment.setCancelable(false)

                return fragment
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Values come from the fragment arguments rather than fields, so a dialog rebuilt by
            // the fragment manager still has them.
            val url = arguments?.getString(URL_KEY)
            val title = arguments?.getString(TITLE_KEY)

            // This throws if the fragment is not attached to an activity when the dialog is built.
            val activityContext = activity!!
            val alertDialogBuilder = AlertDialog.Builder(activityContext, R.style.AlertDialogTheme_PositiveNotRecommended)
            alertDialogBuilder.setTitle(R.string.confirm_remove_favorite)
            alertDialogBuilder.setMessage(title)
            // If no URL was stored, pressing Delete closes the dialog without touching the
            // database.
            alertDialogBuilder.setPositiveButton(R.string.button_delete) { dialog, which ->
                url?.let {
                    DatabaseManager.removeFavoriteCompletable(it)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .bindToLifecycle(activity as FavoritesListActivity)
                        .subscribe(object: DatabaseManager.BookmarkCompletableObserver() {
                            override fun onError(e: Throwable) {
                                super.onError(e)

                                if (e is CancellationException) {
                                    return
                                }

                                CommonUI.showMessageWithId(activityContext.supportFragmentManager, R.string.message_delete_favorites_failed)
                            }
                        })
                }
            }
            // Cancel only dismisses the dialog; nothing is changed.
            alertDialogBuilder.setNegativeButton(R.string.button_cancel) { dialog, which ->
            }
            return alertDialogBuilder.create()
        }
    }

    /////////////////////////////////////////////////
    // Pikkel

    /**
     * Returns the [Bundle] holding the pikkel properties.
     */
    override fun getPikkelBundle(): Bundle {
        return pikkelDelegate.pikkelBundle
    }

    /**
     * Restores the pikkel properties from the saved instance state.
     */
    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        pikkelDelegate.restoreInstanceState(savedInstanceState)
    }

    /**
     * Stores the pikkel properties into the outgoing instance state.
     */
    override fun saveInstanceState(outState: Bundle?) {
        pikkelDelegate.saveInstanceState(outState)
    }

    /**
     * Creates a property delegate whose value is kept across instance state saves.
     */
    override fun <T> state(initial: T): ReadWriteProperty<Pikkel, T> {
        return pikkelDelegate.state(initial)
    }

    /////////////////////////////////////////////////
    // definitions

    companion object {
        fun intent(context: Context): Intent {
            return Intent(context, FavoritesListActivity::class.java)
        }

        // recycler view width thresholds
        private const val RECYCLER_VIEW_MAX_WIDTH = 512      // 512dp (max)
        private const val RECYCLER_VIEW_LARGE_WIDTH = 414    // 414dp (large)

        /**
         * A null activity is ignored. The caller receives this screen's result, including the
         * go-home case, under the FAVORITES_LIST request code.
         */
        fun startFavoritesListActivityForResult(activity: FragmentActivity?) {
            if (activity == null) {
                return
            }

            val intent = FavoritesListActivity.intent(activity)
            activity.startActivityForResult(intent, DorrivexApp.RequestCode.FAVORITES_LIST.rawValue)
        }
    }
}
