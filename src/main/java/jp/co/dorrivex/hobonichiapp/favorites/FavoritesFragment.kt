/*
 * Shows a signed-in user's five most recent favorites and five most recent history entries in one
 * RecyclerView, and swaps in a sign-up/sign-in guide when nobody is signed in. onCreateView binds
 * the views, registers the account listener, starts the two database subscriptions and attaches
 * swipe-to-delete and the adapter. Each database emission arrives on the main thread, is copied
 * into favoritesList or historiesList, and triggers a full rebuild of the adapter items through
 * makeItems. Account changes toggle the guide, clear or refill the lists, and start or stop the
 * subscriptions. onDestroyView undoes the listener and subscriptions, so it must run once for
 * every onCreateView.
 */
package jp.co.dorrivex.hobonichiapp.favorites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.trello.rxlifecycle2.components.support.RxFragment
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CancellationException
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountManager
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI
import jp.co.dorrivex.hobonichiapp.commonui.MiscItem
import jp.co.dorrivex.hobonichiapp.commonui.MiscRecyclerAdapter
import jp.co.dorrivex.hobonichiapp.database.BookmarkItem
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager.BookmarkCompletableObserver
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager.BookmarkObserver
import jp.co.dorrivex.hobonichiapp.history.HistoryListActivity
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager

/**
 * Fragment state lives across view recreation: the lists, counts and observer references outlast
 * the views, while the view fields are rebound on each onCreateView.
 */
class FavoritesFragment: RxFragment() {
    companion object {
        fun getInstance() : FavoritesFragment {
            return FavoritesFragment()
        }
    }

    /**
     * Exactly one of these two is visible at a time, switched by showGuide; both stay null until
     * onCreateView binds them, so showGuide is a no-op before then.
     */
    private var mainView: LinearLayout? = null
    private var guideView: FrameLayout? = null

    /**
     * Assigned in onCreateView; reading it earlier throws because it is lateinit.
     */
    internal lateinit var contentView: FrameLayout
    private var recyclerView: RecyclerView? = null
    /**
     * Stays null until onCreateView finds a context, so updateRecyclerAdapter silently does
     * nothing before that.
     */
    internal var recyclerAdapter: MiscRecyclerAdapter? = null

    /**
     * These hold the full size of the latest emitted list, not the number of rows shown, and feed
     * the count on the favorites and history button rows.
     */
    internal var favoritesCount = 0
    internal var historiesCount = 0
    /**
     * A non-null observer means its subscription is running; the start functions check it to avoid
     * subscribing twice, and it is cleared on stop, completion or error.
     */
    private var favoritesObserver: BookmarkObserver? = null
    private var historiesObserver: BookmarkObserver? = null
    /**
     * Each list holds at most five items, in the reversed order that takeRecent produces.
     */
    private val favoritesList = mutableListOf<BookmarkItem>()
    private val historiesList = mutableListOf<BookmarkItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_favorites, container, false) ?: return null
        mainView = rootView.findViewById(R.id.main_view) as LinearLayout
        guideView = rootView.findViewById(R.id.guide_view) as FrameLayout
        contentView = rootView.findViewById(R.id.content_view) as FrameLayout
        recyclerView = rootView.findViewById(R.id.recycler_view) as RecyclerView

        recyclerView ?: return rootView

        // Refresh the items once the content view has been laid out
        contentView.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                updateRecyclerAdapter()
                // Removing the listener after the first call makes it one-shot; left attached,
                // every layout pass would rebuild the whole adapter.
                contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // The position indexes the adapter's current items. Only favorite, history and text rows
        // react, and only when they carry a URL; every other row type is ignored.
        val didSelectItem = { _: View, position: Int, _: Int ->
            val recycler = recyclerView!!
            val item = (recycler.adapter as MiscRecyclerAdapter).items[position]
            when (item.type) {
                MiscItem.Type.FAVORITES.rawValue,
                MiscItem.Type.HISTORY.rawValue,
                MiscItem.Type.TEXT.rawValue -> {
                    val url = item.url
                    if (url != null) {
                        WebViewManager.startWebViewActivityForResult(activity, url)
                    }
                }
            }
        }

        showGuide(!AccountManager.isSignedIn)
        // Paired with removeAccountStateListener in onDestroyView.
        AccountManager.addAccountStateListener(accountStateListener)

        // Availability is separate from being signed in: when it is false the lists and counts are
        // emptied and both subscriptions are stopped, and when it is true they are started, which
        // does nothing if they are already running.
        val isAvailable = AccountManager.isAvailable
        emptyBookmarkListsIfAccountIsNotAvailable(isAvailable)
        startBookmarkListeners(isAvailable)

        // Without an activity, neither swipe-to-delete nor the adapter is installed.
        val activity = this.activity ?: return rootView
        val touchHelper = object : CommonUI.SwipeToDeleteTouchHelperCallback(activity) {
            // Only bookmark cells can be swiped, and only to the left; returning 0 locks headers,
            // buttons and separators in place.
            override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                return when (viewHolder) {
                    is MiscRecyclerAdapter.ViewHolderBookmarkCell -> ItemTouchHelper.LEFT
                    else -> 0
                }
            }

            // The row is not removed from the adapter here. The list changes only when a new
            // emission reaches the favorites or history observer and rebuilds the items.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val adapter = recyclerAdapter ?: return

                val adapterPosition = viewHolder.adapterPosition
                // A swipe that ends while the list is being rebuilt has no position.
                if (adapterPosition == RecyclerView.NO_POSITION) return
                val item = adapter.items[adapterPosition]
                // Rows without a URL cannot be deleted and are left as they are.
                val url = item.url ?: return

                when (item.type) {
                    MiscItem.Type.FAVORITES.rawValue -> {
                        // The delete runs on the IO scheduler, reports back on the main thread and
                        // is tied to the fragment lifecycle, so leaving the screen cancels it.
                        DatabaseManager.removeFavoriteCompletable(url)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .bindToLifecycle(this@FavoritesFragment)
                            .subscribe (object: BookmarkCompletableObserver() {
                                override fun onError(e: Throwable) {
                                    super.onError(e)
                                    // A cancellation is not shown to the user; any other failure
                                    // shows the delete-failed message.
                                    if (e is CancellationException) {
                                        return
                                    }

                                    CommonUI.showMessageWithId(activity.supportFragmentManager, R.string.message_delete_favorites_failed)
                                }
                            })
                    }
                    MiscItem.Type.HISTORY.rawValue -> {
                        DatabaseManager.removeHistoryCompletable(url)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .bindToLifecycle(this@FavoritesFragment)
                            .subscribe (object: BookmarkCompletableObserver() {
                                override fun onError(e: Throwable) {
                                    super.onError(e)
                                    if (e is CancellationException) {
                                        return
                                    }

                                    CommonUI.showMessageWithId(activity.supportFragmentManager, R.string.message_delete_histories_failed)
                                }
                            })
                    }
                }
            }
        }
        ItemTouchHelper(touchHelper).attachToRecyclerView(recyclerView)

        val currentContext = context ?: return rootView
        // The adapter starts empty and is filled by updateRecyclerAdapter, first from the one-shot
        // layout listener and later from each emission or account change.
        recyclerAdapter = MiscRecyclerAdapter(currentContext, mutableListOf(), didSelectItem, object: MiscRecyclerAdapter.ViewHolder.MiscItemUtil {
            // The two button rows open the full list screens; any other row falls back to the
            // default listener.
            override fun getOnClickListener(item: MiscItem, position: Int): View.OnClickListener? {
                return when (item.type) {
                    MiscItem.Type.FAVORITES_BUTTON.rawValue -> View.OnClickListener {
                        presentBookmarkList(true)
                    }
                    MiscItem.Type.HISTORY_BUTTON.rawValue -> View.OnClickListener {
                        presentBookmarkList(false)
                    }
                    else -> super.getOnClickListener(item, position)
                }
            }

            // Button rows show the total count, so 12 stored favorites display 12 even though at
            // most five rows are listed.
            override fun getInt(item: MiscItem, position: Int): Int? {
                return when (item.type) {
                    MiscItem.Type.FAVORITES_BUTTON.rawValue -> favoritesCount
                    MiscItem.Type.HISTORY_BUTTON.rawValue -> historiesCount
                    else -> super.getInt(item, position)
                }
            }
        })
        recyclerView!!.adapter = recyclerAdapter
        recyclerView!!.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }

        // The flag is true for sign-up and false for sign-in; both go through launchLoginIfNeeded.
        rootView.findViewById<Button>(R.id.sign_up_button).setOnClickListener {
            AccountManager.launchLoginIfNeeded(this.activity, true)
        }
        rootView.findViewById<Button>(R.id.sign_in_button).setOnClickListener {
            AccountManager.launchLoginIfNeeded(this.activity, false)
        }

        return rootView
    }

    override fun onDestroyView() {
        // Disposing and clearing the observers here lets the next onCreateView subscribe again
        // instead of hitting the non-null guard.
        startBookmarkListeners(false)
        AccountManager.removeAccountStateListener(accountStateListener)
        super.onDestroyView()
    }

    fun scrollToTop(smooth: Boolean) {
        if (smooth) {
            recyclerView?.smoothScrollToPosition(0)
        } else {
            recyclerView?.scrollToPosition(0)
        }
    }

    /**
     * Clearing only touches the data; callers must call updateRecyclerAdapter afterwards to
     * refresh the rows.
     */
    private fun emptyBookmarkListsIfAccountIsNotAvailable(isAvailable: Boolean) {
        when (isAvailable) {
            true -> Unit
            false -> {
                favoritesList.removeAll { true }
                historiesList.removeAll { true }
                favoritesCount = 0
                historiesCount = 0
            }
        }
    }

    /**
     * Builds rows only when signed in; otherwise the list is empty. For example, with two
     * favorites and no histories it yields 13 rows: favorites button, header, separator, two
     * separator-plus-favorite pairs, blank header, dotted separator, history button, header,
     * separator and blank header.
     */
    private fun makeItems(): List<MiscItem> {
        val list = mutableListOf<MiscItem>()

        val headerWhite = MiscItem.Type.HEADER_WHITE.rawValue
        val headerWhiteNoTitle = MiscItem.Type.HEADER_WHITE_NO_TITLE.rawValue
        val sectionSeparatorDotted = MiscItem.Type.SECTION_SEPARATOR_DOTTED.rawValue
        val rowSeparator = MiscItem.Type.ROW_SEPARATOR.rawValue
        val favoritesButton = MiscItem.Type.FAVORITES_BUTTON.rawValue
        val favorites = MiscItem.Type.FAVORITES.rawValue
        val historyButton = MiscItem.Type.HISTORY_BUTTON.rawValue
        val history = MiscItem.Type.HISTORY.rawValue

        // This checks isSignedIn, not isAvailable, so a signed-in but unavailable account still
        // gets both sections, with empty lists.
        when (AccountManager.isSignedIn) {
            true -> {
                list.add(MiscItem(favoritesButton))
                list.add(MiscItem(headerWhite, getString(R.string.records_favorites_recents)))
                list.add(MiscItem(rowSeparator))
                if (favoritesList.isNotEmpty()) {
                    favoritesList.forEach {
                        list.add(MiscItem(rowSeparator))
                        list.add(MiscItem(favorites, it.title, null, it.url))
                    }
                }
                list.add(MiscItem(headerWhiteNoTitle))
                list.add(MiscItem(sectionSeparatorDotted))

                list.add(MiscItem(historyButton))
                list.add(MiscItem(headerWhite, getString(R.string.records_histories_recents)))
                list.add(MiscItem(rowSeparator))
                if (historiesList.isNotEmpty()) {
                    historiesList.forEach {
                        list.add(MiscItem(rowSeparator))
                        list.add(MiscItem(history, it.title, null, it.url))
                    }
                }
                list.add(MiscItem(headerWhiteNoTitle))
            }
            false -> Unit
        }

        return list.toList()
    }

    /**
     * Replaces every item and calls notifyDataSetChanged without diffing, so any row animation in
     * progress is lost.
     */
    internal fun updateRecyclerAdapter() {
        recyclerAdapter?.let {
            it.items = makeItems()
            it.notifyDataSetChanged()
        }
    }

    /**
     * Clears the target, copies the last five items of newList in reverse order and returns the
     * full size. For example, [a,b,c,d,e,f,g] leaves [g,f,e,d,c] and returns 7; [a,b] leaves [b,a]
     * and returns 2; null leaves the list empty and returns 0.
     */
    private fun takeRecent(newList: List<BookmarkItem>?, bookmarkList: MutableList<BookmarkItem>): Int {
        bookmarkList.removeAll { true }
        return if (newList != null) {
            newList.takeLast(5).reversed().forEach { bookmarkList.add(it) }
            newList.size
        } else 0
    }

    /**
     * Order matters: the guide is toggled and the lists are cleared or resubscribed before the
     * rebuild, so the new rows reflect the new account state.
     */
    private val accountStateListener = object: AccountManager.AccountStateListener {
        override fun onAccountStateChanged() {
            showGuide(!AccountManager.isSignedIn)
            AccountManager.isAvailable.let {
                emptyBookmarkListsIfAccountIsNotAvailable(it)
                startBookmarkListeners(it)
            }
            updateRecyclerAdapter()
        }
    }

    /**
     * Passing true subscribes at most once, with results delivered on the main thread and bound to
     * the lifecycle; passing false disposes the running subscription and clears the reference.
     */
    private fun startFavoritesListener(start: Boolean) {
        when (start) {
            true -> {
                if (favoritesObserver != null) {
                    return
                }

                favoritesObserver = object : BookmarkObserver() {
                    override fun onNext(newList: List<BookmarkItem>) {
                        super.onNext(newList)
                        favoritesCount = takeRecent(newList, favoritesList)
                        updateRecyclerAdapter()
                    }

                    override fun onComplete() {
                        super.onComplete()
                        // Clearing the reference on completion or error lets the next start call
                        // subscribe again.
                        favoritesObserver = null
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        favoritesObserver = null
                    }
                }

                DatabaseManager.favoritesObservable(null)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindToLifecycle(this)
                    .subscribe(favoritesObserver!!)
            }
            false -> {
                favoritesObserver?.run { dispose() }
                favoritesObserver = null
            }
        }
    }

    /**
     * Mirrors startFavoritesListener for the history list, historiesCount and historiesObserver.
     */
    private fun startHistoryListener(start: Boolean) {
        when (start) {
            true -> {
                if (historiesObserver != null) {
                    return
                }

                historiesObserver = object : BookmarkObserver() {
                    override fun onNext(newList: List<BookmarkItem>) {
                        super.onNext(newList)
                        historiesCount = takeRecent(newList, historiesList)
                        updateRecyclerAdapter()
                    }

                    override fun onComplete() {
                        super.onComplete()
                        historiesObserver = null
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        historiesObserver = null
                    }
                }

                DatabaseManager.historiesObservable(null)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindToLifecycle(this)
                    .subscribe(historiesObserver!!)
            }
            false -> {
                historiesObserver?.run { dispose() }
                historiesObserver = null
            }
        }
    }

    /**
     * Favorites and history are always started or stopped together.
     */
    private fun startBookmarkListeners(start: Boolean) {
        startFavoritesListener(start)
        startHistoryListener(start)
    }

    /**
     * Opens the full favorites or history screen only when the account is available; otherwise it
     * shows the verify-email dialog instead.
     */
    internal fun presentBookmarkList(isFavorite: Boolean) {
        when (AccountManager.isAvailable) {
            true -> {
                when (isFavorite) {
                    true -> FavoritesListActivity.startFavoritesListActivityForResult(activity)
                    false -> HistoryListActivity.startHistoryListActivityForResult(activity)
                }
            }
            false -> AccountManager.presentVerifyEmailDialog(fragmentManager)
        }
    }

    private fun showGuide(show: Boolean) {
        when (show) {
            true -> {
                mainView?.visibility = View.GONE
                guideView?.visibility = View.VISIBLE
            }
            false -> {
                mainView?.visibility = View.VISIBLE
                guideView?.visibility = View.GONE
            }
        }
    }
}
