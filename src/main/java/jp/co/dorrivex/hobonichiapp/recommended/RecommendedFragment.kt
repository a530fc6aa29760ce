/*
 * Shows a scrolling list of recommended items fetched over HTTP with Retrofit and RxJava, packing
 * them into wide cells or half-half pairs. A fetchState value (NEEDED, FETCHING, DONE,
 * NOT_CONNECTED, ERROR_OCCURRED) gates every request and, with the cell list and scroll position,
 * is kept in Pikkel state so it survives recreation. The adapter is filled only after the first
 * global layout has measured the width and sorted it into a size bucket; fetch results pass
 * through the same update path. Failures start connectivity monitoring so a reconnect retries, and
 * an indefinite snackbar reports the error while the list is empty.
 */
package jp.co.dorrivex.hobonichiapp.recommended

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.google.android.material.snackbar.Snackbar
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.trello.rxlifecycle2.components.support.RxFragment
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CancellationException
import jp.co.dorrivex.hobonichiapp.ConnectivityManager
import jp.co.dorrivex.hobonichiapp.HttpClientManager
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.isEqualList
import jp.co.dorrivex.hobonichiapp.network.FetchState
import jp.co.dorrivex.hobonichiapp.recommended.RecommendedRecyclerAdapter.ViewHolder
import jp.co.dorrivex.hobonichiapp.tracking.EventTracker
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RecommendedFragment: RxFragment(), ConnectivityManager.Delegate, Pikkel {
    private var progressBar: ProgressBar? = null
    private var recyclerView: RecyclerView? = null
    private var recyclerAdapter: RecommendedRecyclerAdapter? = null
    internal lateinit var contentView: FrameLayout
    private var snackBar: Snackbar? = null
    /**
     * True only between onResume and onPause; a failed fetch shows its snackbar only while this
     * holds, and onResume shows it otherwise.
     */
    private var isVisibleToUser = false

    /**
     * Must be declared before the state-delegated properties below, because their initializers
     * call state(), which reads this delegate, and initializers run top to bottom.
     */
    private val pikkelDelegate = PikkelDelegate()
    private val connectivityManager = ConnectivityManager(this)

    /**
     * Holds cells, not raw feed items: a half-half cell carries up to two items, so positions here
     * are cell positions.
     */
    internal var items: List<RecommendedCellItem> by state(listOf())
        private set
    /**
     * -1 means there is no pending scroll position to restore.
     */
    private var savedItemIndex: Int by state(-1)
    private var fetchState: FetchState by state(FetchState.NEEDED)

    /**
     * Stays -1 until setupViewParameters runs; after that it is the width available to cells,
     * already reduced by the side spacing.
     */
    internal var viewWidth = -1
    internal var viewWidthSize = ViewHolder.ViewWidthSize.UNKNOWN

    companion object {
        fun getInstance() : RecommendedFragment {
            return RecommendedFragment()
        }

        /**
         * Both widths are in dp and are converted to pixels with the display density before
         * comparison.
         */
        private val RECYCLER_VIEW_MAX_WIDTH = 512
        private val RECYCLER_VIEW_LARGE_WIDTH = 414
    }

    override fun getPikkelBundle() = pikkelDelegate.getPikkelBundle()

    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        pikkelDelegate.restoreInstanceState(savedInstanceState)
    }

    override fun saveInstanceState(outState: Bundle) {
        pikkelDelegate.saveInstanceState(outState)
    }

    override fun <T : Any> state(initialValue: T) = pikkelDelegate.state(initialValue)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateView, so the restored fetchState and items are what the view setup
        // below sees.
        restoreInstanceState(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_recommended, container, false)
        contentView = rootView.findViewById(R.id.content_view) as FrameLayout
        recyclerView = rootView.findViewById(R.id.recommended_recycler_view) as RecyclerView
        progressBar = rootView.findViewById(R.id.recommended_progress) as ProgressBar

        if (recyclerView == null || progressBar == null) return rootView

        // Width is zero until the first layout pass, so sizing and the first adapter fill wait for
        // it.
        contentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // A fragment removed before its first layout (the tabs were rebuilt) has no
                // context left to measure with.
                if (context == null) return
                setupViewParameters()
                updateRecyclerAdapter()
                // Removed after one pass: setupViewParameters may assign new layout params, which
                // triggers another layout that must not measure again.
                contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // Row-level clicks open the wide cells (IMAGE_TEXT, TEXT_IMAGE, TEXT); half cells are
        // handled per item through the util listener.
        val listener = { _: View, position: Int, _: Int ->
            val adapter = recyclerView!!.adapter as RecommendedRecyclerAdapter
            val item = adapter.items[position]
            if (item.type == RecommendedCellItem.Type.IMAGE_TEXT.rawValue || item.type == RecommendedCellItem.Type.TEXT_IMAGE.rawValue || item.type == RecommendedCellItem.Type.TEXT.rawValue) {
                val url = item.item1.link
                if (url != null) {
                    WebViewManager.startWebViewActivityForResult(activity, url)
                    EventTracker.logRecommendedContent(url, item.item1.type, position)
                }
            }
        }

        // View holders ask this object for the measured width, its size bucket and, for half-half
        // cells, a click listener per half.
        val util = object: ViewHolder.RecommendedItemUtil {
            override fun getViewWidthSize(cellItem: RecommendedCellItem): ViewHolder.ViewWidthSize {
                return viewWidthSize
            }
            override fun getViewWidth(cellItem: RecommendedCellItem): Int {
                return viewWidth
            }
            override fun getOnClickListener(cellItem: RecommendedCellItem, index: Int): View.OnClickListener? {
                if (cellItem.type == RecommendedCellItem.Type.HALF_HALF.rawValue) {
                    return object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Index 0 is the first half and 1 the second; any other index gets no
                            // action.
                            val item = when (index) {
                                0 -> cellItem.item1
                                1 -> cellItem.item2
                                else -> null
                            }
                            if (item != null) {
                                val url = item.link
                                if (url != null) {
                                    WebViewManager.startWebViewActivityForResult(activity, url)
                                    // Logged as the cell position; indexOf gives -1 when no equal
                                    // cell is in the current list.
                                    val position = items.indexOf(cellItem)
                                    EventTracker.logRecommendedContent(url, item.type, position)
                                }
                            }
                        }
                    }
                }
                return null
            }
        }

        // Without a context no adapter is created, and the list stays empty for this view.
        val context = context ?: return rootView
        recyclerAdapter = RecommendedRecyclerAdapter(context, util, listener)
        val rv = recyclerView!!
        rv.adapter = recyclerAdapter
        rv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        val swipeRefresh = rootView.findViewById(R.id.swipe_refresh) as SwipeRefreshLayout
        swipeRefresh.setColorSchemeResources(R.color.hoboBlue)
        val distance = resources.getDimension(R.dimen.SwipeRefreshTriggerDistance)
        swipeRefresh.setDistanceToTriggerSync(distance.toInt())
        swipeRefresh.setOnRefreshListener {
            setNeedsFetch(true)
            fetchIfNeeded()
            // The pull indicator is cleared at once; progress is shown by the progress bar, and
            // only when the list is empty.
            swipeRefresh.isRefreshing = false
        }

        // A saved FETCHING state means the request ended with the old view, so it is reset to
        // NEEDED to run again; error states restart monitoring so a reconnect triggers
        // onConnected.
        when (fetchState) {
            FetchState.FETCHING -> {
                fetchState = FetchState.NEEDED
            }
            FetchState.NOT_CONNECTED, FetchState.ERROR_OCCURRED -> {
                connectivityManager.start()
            }
            else -> {}
        }
        fetchIfNeeded()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        isVisibleToUser = true
        connectivityManager.onResume()
        updateToastWithFetchStatus()
        // Null when no view exists, either before onCreateView or after onDestroyView.
        if (recyclerView != null) {
            fetchIfNeeded()
        }
    }

    override fun onPause() {
        isVisibleToUser = false
        hideToast()
        connectivityManager.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The scroll position must be copied into savedItemIndex before Pikkel writes its state to
        // the bundle.
        saveItemIndex()
        saveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        saveItemIndex()
        // Clearing the view makes onResume skip fetching and turns the null-safe view calls into
        // no-ops.
        recyclerView = null
        connectivityManager.stop()
    }

    override fun getConnectivityContext() = context

    override fun onConnected() {
        // An in-flight request is left alone; any other state becomes NEEDED so fetchIfNeeded
        // retries.
        if (fetchState != FetchState.FETCHING) fetchState = FetchState.NEEDED
        fetchIfNeeded()
    }

    override fun onDisconnected() {}

    private fun isNetworkConnected() = connectivityManager.isNetworkConnected()

    /**
     * Switches only between NEEDED and DONE; an in-flight request or an error state is kept
     * unchanged.
     */
    fun setNeedsFetch(needsFetch: Boolean) {
        when (fetchState) {
            FetchState.FETCHING, FetchState.NOT_CONNECTED, FetchState.ERROR_OCCURRED -> {}
            else -> fetchState = if (needsFetch) FetchState.NEEDED else FetchState.DONE
        }
    }

    fun scrollToTop(smooth: Boolean) {
        if (smooth) {
            recyclerView?.smoothScrollToPosition(0)
        } else {
            recyclerView?.scrollToPosition(0)
        }
    }

    fun updateRecyclerAdapter() {
        // Before the first layout this returns; the global layout listener calls it again once the
        // width is known.
        if (viewWidthSize == ViewHolder.ViewWidthSize.UNKNOWN) return
        restoreItemIndex()
        recyclerAdapter?.let {
            it.items = items
            it.notifyDataSetChanged()
        }
    }

    /**
     * Example at density 2: maxWidth is 1024 px and largeWidth 828 px; a 1200 px content view
     * gives MAX and a recycler fixed at 1024 px, centered; 900 px gives LARGE; 700 px stays
     * NORMAL. In each case twice the spacing is then subtracted.
     */
    internal fun setupViewParameters() {
        viewWidth = contentView.width
        val maxWidth = (RECYCLER_VIEW_MAX_WIDTH * resources.displayMetrics.density).toInt()
        val largeWidth = (RECYCLER_VIEW_LARGE_WIDTH * resources.displayMetrics.density).toInt()
        val scrollSpacing = resources.getDimensionPixelSize(R.dimen.CellHalfSpacing)
        viewWidthSize = ViewHolder.ViewWidthSize.NORMAL

        when {
            viewWidth >= maxWidth -> {
                viewWidth = maxWidth
                val params = FrameLayout.LayoutParams(maxWidth, contentView.height)
                params.gravity = Gravity.CENTER_HORIZONTAL
                params.setMargins(scrollSpacing, scrollSpacing, scrollSpacing, scrollSpacing)
                recyclerView?.layoutParams = params
                viewWidthSize = ViewHolder.ViewWidthSize.MAX
            }
            viewWidth >= largeWidth -> {
                viewWidthSize = ViewHolder.ViewWidthSize.LARGE
            }
        }
        viewWidth -= scrollSpacing * 2
    }

    internal fun fetchIfNeeded() {
        // Lets only one request run at a time and skips fetching once data is DONE or after an
        // error.
        if (fetchState != FetchState.NEEDED) return
        fetchState = FetchState.FETCHING

        // A list that already has items stays visible during a refresh without a spinner.
        if (items.isEmpty()) showProgress()
        hideToast()

        val gson = GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create()

        val retrofit = Retrofit.Builder()
                .client(HttpClientManager.client)
                .baseUrl("https://www.feed-host.example")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
        val client = retrofit.create(RecommendedItemClient::class.java)
        val single = client.fetch()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
        single.subscribe(object : SingleObserver<List<RecommendedItem>> {
            override fun onSubscribe(d: Disposable) {}

            override fun onSuccess(itemsIn: List<RecommendedItem>) {
                val items = mutableListOf<RecommendedCellItem>()
                // Wide items get their own cell; other items are paired two per half-half cell.
                var cellItem: RecommendedCellItem? = null
                // A pending half cell stays open across wide items: [a, W, b] gives HALF(a, b)
                // then W, and an odd last half item leaves item2 unset.
                for (item in itemsIn) {
                    if (item.wideCell) {
                        items.add(RecommendedCellItem(item.type, item))
                        continue
                    } else if (cellItem != null) {
                        cellItem.item2 = item
                        cellItem = null
                    } else {
                        cellItem = RecommendedCellItem(RecommendedCellItem.Type.HALF_HALF.rawValue, item)
                        items.add(cellItem)
                    }
                }

                val newItems = items.toList()
                // An equal list keeps the adapter untouched, so no rebind or scroll restore
                // happens on a refresh with no change.
                if (!(newItems isEqualList this@RecommendedFragment.items)) {
                    this@RecommendedFragment.items = newItems
                    updateRecyclerAdapter()
                }

                // DONE is set even when the list was unchanged, so later calls to fetchIfNeeded do
                // nothing until a fetch is requested again.
                fetchState = FetchState.DONE
                hideProgress()
            }

            override fun onError(e: Throwable) {
                // Cancellation comes from the lifecycle binding tearing down the request, not from
                // a failed fetch, so no error message is set; the next resume fetches again.
                if (e is CancellationException) {
                    fetchState = FetchState.NEEDED
                    return
                }
                // The connection is checked after the failure to choose between the offline
                // message and the generic error.
                fetchState = if (!isNetworkConnected()) FetchState.NOT_CONNECTED else FetchState.ERROR_OCCURRED
                // Monitoring is started so the next connection calls onConnected, which resets the
                // state to NEEDED and fetches again.
                connectivityManager.start()

                hideProgress()
                if (isVisibleToUser) updateToastWithFetchStatus()
            }
        })
    }

    private fun saveItemIndex() {
        val rv = recyclerView
        if (rv != null) {
            val lm = rv.layoutManager as? LinearLayoutManager
            lm?.let {
                // An empty list yields RecyclerView.NO_POSITION, which is negative, so
                // restoreItemIndex then does nothing.
                savedItemIndex = it.findFirstVisibleItemPosition()
            }
        }
    }

    private fun restoreItemIndex() {
        // The index is used once and then cleared; an index past the end of the current list is
        // dropped without scrolling.
        if (savedItemIndex >= 0) {
            if (savedItemIndex < items.count()) {
                recyclerView?.scrollToPosition(savedItemIndex)
            }
            savedItemIndex = -1
        }
    }

    private fun updateToastWithFetchStatus() {
        // Shown only when there is nothing in the list and no snackbar is already up; states with
        // no message id show nothing.
        if (items.isEmpty() && snackBar == null) {
            recyclerView?.let {
                val stringId = fetchState.getErrorMessageId() ?: return
                snackBar = Snackbar.make(it, stringId, Snackbar.LENGTH_INDEFINITE).apply {
                    show()
                }
            }
        }
    }

    private fun hideToast() {
        // Clearing the field lets updateToastWithFetchStatus create a new snackbar later.
        snackBar?.let {
            it.dismiss()
            snackBar = null
        }
    }

    private fun showProgress() {
        progressBar?.let {
            it.visibility = View.VISIBLE
        }
    }

    private fun hideProgress() {
        progressBar?.let {
            it.visibility = View.GONE
        }
    }
}
