/*
 * Shows a vertically paged grid of shuffled items fetched over the network, where each page is one
 * ViewHolder filled with image cells and a tap opens the item under the finger. Touches on the
 * content view pass through onTouch into a GestureDetector, whose listener drags the prev, current
 * and next holders; on release or fling the fragment animates to a neighbour page or back and then
 * rotates the three holders. Layout of the holders waits until both the items have arrived and the
 * content view has a measured size, whichever comes last. The item list and current page index
 * survive recreation through Pikkel state, while the grid dimensions live in the ViewHolder
 * companion and are cleared in onDestroyView.
 */
package jp.co.dorrivex.hobonichiapp.random

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.google.android.material.snackbar.Snackbar
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.squareup.picasso.Picasso
import com.trello.rxlifecycle2.components.support.RxFragment
import com.trello.rxlifecycle2.kotlin.bindToLifecycle

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Random
import java.util.concurrent.CancellationException

import jp.co.dorrivex.hobonichiapp.ConnectivityManager
import jp.co.dorrivex.hobonichiapp.HttpClientManager
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.network.FetchState
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import jp.co.dorrivex.hobonichiapp.shuffled
import jp.co.dorrivex.hobonichiapp.tracking.EventTracker
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Pikkel supplies state(), so properties declared with it are written in onSaveInstanceState and
 * read back in onCreate; the connectivity delegate lets a failed fetch retry when the network
 * returns.
 */
class RandomFragment : RxFragment(), View.OnTouchListener, ConnectivityManager.Delegate, Pikkel by PikkelDelegate() {

    /**
     * Page number of the current holder; it is copied from ViewHolder.index after each page
     * change, so it always holds a wrapped, valid page.
     */
    private var currentIndex: Int by state(0)
    /**
     * Set by the first global layout with nonzero width and cleared in onDestroyView;
     * layoutSubviewsIfNeeded and showGuideIfNeeded do nothing while it is false.
     */
    private var layoutAvailable: Boolean = false

    private lateinit var contentView: FrameLayout
    private var progressBar: ProgressBar? = null

    private val connectivityManager = ConnectivityManager(this)

    override fun getConnectivityContext(): Context? = context

    /**
     * fetch() returns early when a fetch is running or items exist, so repeated reconnect
     * callbacks cannot start duplicate requests.
     */
    override fun onConnected() {
        fetch()
    }

    override fun onDisconnected() {
    }

    private var snackBar: Snackbar? = null

    /**
     * Saved as state, so after recreation shouldFetch() is false and the same shuffled order is
     * shown without a new request.
     */
    private var items: List<RandomItem> by state(emptyList())
    /**
     * Not saved; onCreateView derives it again from whether items are present.
     */
    private var fetchState = FetchState.NEEDED

    private var gestureDetector: GestureDetector? = null
    /**
     * Total vertical drag from the gesture's start, positive downward; written in onScroll and
     * read on ACTION_UP in onTouch.
     */
    private var moved: Float? = null

    /**
     * NONE is idle, the two SCROLLING values mark a drag toward a neighbour, and ANIMATING makes
     * onTouch ignore all input until an animation's end action resets it.
     */
    private enum class ScrollState {
        NONE,
        SCROLLING_PREV,
        SCROLLING_NEXT,
        ANIMATING
    }

    private var state: ScrollState = ScrollState.NONE

    /**
     * After every page change the three holders sit in contentView at child positions 0, 1 and 2
     * (prev, current, next), so next is drawn on top and prev at the bottom.
     */
    private var prevView: ViewHolder? = null
    private var currentView: ViewHolder? = null
    private var nextView: ViewHolder? = null
    /**
     * Counts page moves relative to the start, rising on next and falling on prev without
     * wrapping, so it can go negative; it is only sent to EventTracker.
     */
    private var analyticsIndex: Int = 0

    private var guideView: ViewHolder? = null
    private var guideFrame: FrameLayout? = null

    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // Taps are only acted on while idle, so a tap ending a drag or landing during an animation
        // opens nothing.
        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            if (state != ScrollState.NONE) {
                return false
            }

            val x = e?.x
            val y = e?.y
            return if (x != null && y != null) {
                openWebActivity(x, y)
                true
            } else {
                false
            }
        }

        // Positions come from the distance between the first and the latest event, not from
        // distanceX/Y. Dragging down 500 px on a 1000 px view sets current.y to 500 and fades prev
        // in to 0.25; dragging up 500 px puts next at y 500, fades current to 0.25 and lets next's
        // rows fall into place. Before layout any holder is missing, and the method returns false.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            val current = currentView?.view
            val prev = prevView?.view
            val next = nextView?.view
            return if (e1 != null && e2 != null && current != null && next != null && prev != null) {
                val height = contentView.height.toFloat()
                val moved = e2.y - e1.y
                this@RandomFragment.moved = moved
                if (moved > 0) {
                    state = ScrollState.SCROLLING_PREV
                    prev.y = 0f
                    prev.alpha = (moved / height) * (moved / height)
                    current.y = moved
                    current.alpha = 1f
                    next.y = height
                } else {
                    state = ScrollState.SCROLLING_NEXT
                    prev.y = -height
                    prev.alpha = 1f
                    current.y = 0f
                    current.alpha = (moved / height + 1) * (moved / height + 1)
                    next.y = height + moved
                    nextView?.animateCells(moved, false)
                }
                true
            } else {
                false
            }
        }

        // Returning true from onDown lets the detector go on to report scroll and fling for this
        // gesture.
        override fun onDown(e: MotionEvent?): Boolean {
            return true
        }

        // Velocities are in pixels per second. A fling reverses a drag that went the other way,
        // otherwise it moves a page; because this runs inside gestureDetector on ACTION_UP and
        // sets ANIMATING, the release threshold check in onTouch is then skipped.
        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            val absVelocityY = Math.abs(velocityY)
            if (Math.abs(velocityX) > absVelocityY || absVelocityY < flickThreshold) {
                return false
            }

            if (velocityY > 0) {
                if (state == ScrollState.SCROLLING_NEXT) {
                    returnFromNextPage()
                } else {
                    animateToPrevPage()
                }
            } else {
                if (state == ScrollState.SCROLLING_PREV) {
                    returnFromPrevPage()
                } else {
                    animateToNextPage()
                }
            }

            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring here, before onCreateView, means shouldFetch() there already sees the saved
        // items.
        restoreInstanceState(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_random, container, false)
        contentView = view.findViewById<View>(R.id.random_content_view) as FrameLayout
        progressBar = view.findViewById<View>(R.id.random_progress) as ProgressBar

        // The grid dimensions are computed from contentView's size, so layout waits for a pass
        // with nonzero width and the listener removes itself after that first use.
        contentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (contentView.width == 0) {
                    return
                }

                layoutAvailable = true
                layoutSubviewsIfNeeded()
                showGuideIfNeeded()
                contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        gestureDetector = GestureDetector(context, gestureListener)
        contentView.setOnTouchListener(this)

        // A state left at FETCHING by an earlier view would make fetch() return at once, so it
        // goes back to NEEDED; after an error or missing connection, connectivity monitoring is
        // restarted so a reconnect also retries.
        if (shouldFetch()) {
            when (fetchState) {
                FetchState.FETCHING -> {
                    fetchState = FetchState.NEEDED
                }
                FetchState.ERROR_OCCURRED,
                FetchState.NOT_CONNECTED -> {
                    connectivityManager.start()
                }
                else -> {
                }
            }
            fetch()
        } else {
            fetchState = FetchState.DONE
        }

        return view
    }

    /**
     * True only between onResume and onPause; the fetch error snackbar is shown only while it is
     * true.
     */
    private var isVisibleToUser = false

    override fun onResume() {
        super.onResume()
        isVisibleToUser = true
        connectivityManager.onResume()
        updateToastWithFetchStatus()
    }

    override fun onPause() {
        isVisibleToUser = false
        hideToast()
        connectivityManager.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun onDestroyView() {
        layoutAvailable = false
        prevView?.cancelAnimations()
        currentView?.cancelAnimations()
        nextView?.cancelAnimations()
        // Clearing the shared dimensions makes the next view recompute columns, rows and cell
        // edges from its own size, which differ after a rotation.
        ViewHolder.resetProperties()
        connectivityManager.stop()
        super.onDestroyView()
    }

    /**
     * Keeps currentIndex and reloads the three holders, so the same page number now shows
     * different items.
     */
    fun shuffleIfAvailable() {
        if (items.isEmpty() || context == null) {
            return
        }

        items = items.shuffled()

        prevView?.resetContent(items, currentIndex - 1)
        currentView?.resetContent(items, currentIndex)
        nextView?.resetContent(items, currentIndex + 1)
    }

    /**
     * Pages change only when the drag passes a fifth of the height: on a 1000 px view a 250 px
     * downward drag goes to the previous page, while 150 px snaps back.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (state == ScrollState.ANIMATING) {
            return false
        }

        var eventHandled = gestureDetector?.onTouchEvent(event) ?: false
        if ((state == ScrollState.SCROLLING_PREV || state == ScrollState.SCROLLING_NEXT) && event.action == MotionEvent.ACTION_UP) {
            val pageScrollThreshold = contentView.height.toDouble() / 5
            if (moved!! > 0) {
                if (moved!! > pageScrollThreshold) {
                    animateToPrevPage()
                } else {
                    returnFromPrevPage()
                }
            } else {
                if (moved!! < -pageScrollThreshold) {
                    animateToNextPage()
                } else {
                    returnFromNextPage()
                }
            }
            eventHandled = true
        }

        return eventHandled
    }

    // 前のページへ
    private fun animateToPrevPage() {
        if (context == null) {
            return
        }

        val height = contentView.height.toFloat()

        nextView?.view?.let { view ->
            contentView.removeView(view)
            view.alpha = 1F
        }
        currentView?.view?.let { view ->
            view.alpha = 1F
            view.animate()
                    .translationY(height)
                    .setDuration(animationDuration)
                    .start()
        }

        state = ScrollState.ANIMATING

        prevView?.view?.let { view ->
            view.animate()
                    .alpha(1F)
                    .setDuration(animationDuration)
                    .withEndAction {
                        val next = nextView

                        nextView = currentView
                        nextView?.setupNextViewLayout(contentView)

                        currentView = prevView
                        currentIndex = currentView!!.index

                        prevView = next
                        contentView.addView(prevView!!.view!!, 0)
                        prevView?.resetContent(items, currentIndex - 1)
                        prevView?.resetViewLayout()

                        state = ScrollState.NONE

                        analyticsIndex--
                    }
                    .start()
        }
    }

    // 次のページへ
    private fun animateToNextPage() {
        if (context == null) {
            return
        }

        prevView?.view?.let { view ->
            contentView.removeView(view)
            view.alpha = 1F
        }
        currentView?.view?.let { view ->
            view.animate()
                    .alpha(0F)
                    .setDuration(animationDuration)
                    .withEndAction {
                        view.alpha = 1F
                    }
                    .start()
        }

        state = ScrollState.ANIMATING

        nextView?.view?.let { view ->
            view.alpha = 1F
            view.animate()
                    .translationY(0F)
                    .setDuration(animationDuration)
                    .setUpdateListener {
                        nextView?.view?.let { v ->
                            nextView?.animateCells(v.y - v.height, true)
                        }
                    }
                    .withEndAction {
                        nextView?.animateRestCells()

                        val prev = prevView

                        prevView = currentView
                        currentView = nextView
                        currentIndex = currentView!!.index

                        nextView = prev
                        contentView.addView(nextView!!.view!!, 2)
                        nextView?.resetContent(items, currentIndex + 1)
                        nextView?.setupNextViewLayout(contentView)

                        state = ScrollState.NONE

                        analyticsIndex++
                    }
                    .start()
        }
    }

    // 前のページからの復帰
    private fun returnFromPrevPage() {
        prevView?.view?.let { view ->
            view.animate()
                    .alpha(0F)
                    .setDuration(animationDuration)
                    .withEndAction {
                        view.alpha = 1F
                    }
                    .start()
        }

        state = ScrollState.ANIMATING

        currentView?.view?.let { view ->
            view.alpha = 1F
            view.animate()
                    .translationY(0F)
                    .setDuration(animationDuration)
                    .withEndAction {
                        state = ScrollState.NONE
                    }
                    .start()
        }
        nextView?.view?.let { view ->
            view.alpha = 1F
        }
    }

    // 次のページからの復帰
    private fun returnFromNextPage() {
        val height = contentView.height.toFloat()

        state = ScrollState.ANIMATING

        currentView?.view?.let { view ->
            view.animate()
                    .alpha(1F)
                    .setDuration(animationDuration)
                    .withEndAction {
                        state = ScrollState.NONE
                    }
                    .start()
        }
        nextView?.view?.let { view ->
            view.alpha = 1F
            view.animate()
                    .translationY(height)
                    .setDuration(animationDuration)
                    .start()
        }
        prevView?.view?.let { view ->
            view.alpha = 1F
        }
    }

    // WebView起動
    private fun openWebActivity(x: Float, y: Float) {
        val current = currentView
        val view = current?.view
        if (current == null || view == null) {
            return
        }

        val width = view.width.toFloat()
        val height = view.height.toFloat()

        val column = getIndexInInterval(x, width, ViewHolder.numberOfColumns)
        val row = getIndexInInterval(y, height, ViewHolder.numberOfRows)
        val item = current.getItem(column, row)

        item?.link?.let {
            WebViewManager.startWebViewActivityForResult(activity, it)
            EventTracker.logRandomContent(it, analyticsIndex)
        }
    }

    private fun isNetworkConnected(): Boolean {
        return connectivityManager.isNetworkConnected()
    }

    private fun shouldFetch(): Boolean {
        return items.isEmpty()
    }

    /**
     * The guards make repeated calls harmless. The Gson policy maps snake_case JSON names onto
     * camelCase fields, for example image_url onto imageUrl.
     */
    private fun fetch() {
        if (fetchState == FetchState.FETCHING) {
            return
        }
        if (!items.isEmpty()) {
            return
        }

        fetchState = FetchState.FETCHING
        showProgress()
        hideToast()

        val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

        val retrofit = Retrofit.Builder()
                .baseUrl("https://www.sample-site.example")
                .client(HttpClientManager.client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
        val client = retrofit.create(RandomItemClient::class.java)

        // The network call runs on the io scheduler, results are delivered on the main thread, and
        // the subscription is bound to the fragment lifecycle.
        client.fetch()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribe(object : SingleObserver<List<RandomItem>> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onSuccess(newItems: List<RandomItem>) {
                        // Layout may still be unavailable here; then layoutSubviewsIfNeeded
                        // returns and the global layout listener lays the holders out later.
                        items = newItems.shuffled()

                        layoutSubviewsIfNeeded()
                        showGuideIfNeeded()

                        fetchState = FetchState.DONE
                        hideProgress()
                    }

                    override fun onError(e: Throwable) {
                        // A cancelled request leaves fetchState at FETCHING; onCreateView resets
                        // that value when the view is created again.
                        if (e is CancellationException) {
                            return
                        }
                        fetchState = if (!isNetworkConnected()) {
                            FetchState.NOT_CONNECTED
                        } else {
                            FetchState.ERROR_OCCURRED
                        }
                        // Monitoring starts after any failure, so onConnected triggers fetch()
                        // again.
                        connectivityManager.start()
                        hideProgress()
                        if (isVisibleToUser) {
                            updateToastWithFetchStatus()
                        }
                    }
                })
    }

    /**
     * Called from both the layout listener and fetch success; only the later of the two finds both
     * conditions true.
     */
    internal fun layoutSubviewsIfNeeded() {
        if (items.isEmpty() || !layoutAvailable) {
            return
        }
        layoutSubviews()
    }

    /**
     * Holders are made for pages currentIndex - 1, currentIndex and currentIndex + 1, and
     * adjustIndex wraps these, so on page 0 the previous holder shows the last page.
     */
    private fun layoutSubviews() {
        val ctx = context ?: return

        ViewHolder.initializePropertiesIfNeeded(ctx, contentView)

        prevView = ViewHolder.getInstance(ctx, contentView, items, currentIndex - 1).apply {
            this.view?.let { contentView.addView(it, 0) }
        }
        currentView = ViewHolder.getInstance(ctx, contentView, items, currentIndex).apply {
            this.view?.let { contentView.addView(it, 1) }
        }
        nextView = ViewHolder.getInstance(ctx, contentView, items, currentIndex + 1).apply {
            this.view?.let { contentView.addView(it, 2) }
        }
        nextView?.setupNextViewLayout(contentView)
        guideView?.resetContent(items, 0)
    }

    /**
     * Only one snackbar exists at a time; it lasts until hideToast, and nothing is shown when the
     * state gives no message id.
     */
    private fun updateToastWithFetchStatus() {
        if (snackBar != null) {
            return
        }
        fetchState.getErrorMessageId()?.let {
            snackBar = Snackbar.make(contentView, it, Snackbar.LENGTH_INDEFINITE).also { sb ->
                sb.show()
            }
        }
    }

    private fun hideToast() {
        snackBar?.dismiss()
        snackBar = null
    }

    private fun showProgress() {
        progressBar?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBar?.visibility = View.GONE
    }

    // インタラクティブ・ガイドを表示
    internal fun showGuideIfNeeded() {
        if (Preference.randomGuideOnceLaunched) {
            return
        }

        if (items.isEmpty() || !layoutAvailable) {
            return
        }

        showGuide()
    }

    /**
     * The overlay is added last, above the pages, and its gesture view consumes every touch. An
     * extra holder for the current page peeks from the bottom: with height 1000 and 5 rows each
     * block is 200, so its top is placed at 800 + 66.7.
     */
    private fun showGuide() {
        val ctx = context ?: return

        LayoutInflater.from(ctx).inflate(R.layout.view_random_guide, contentView, false)?.let {
            guideFrame = it as? FrameLayout
            val frame = guideFrame ?: return
            contentView.addView(frame)

            val textView = frame.findViewById<View>(R.id.random_guide_text) as? TextView
            textView?.setText(R.string.random_guide)

            frame.findViewById<View>(R.id.random_gesture_view)?.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    hideGuide()
                }
                true
            }
            ViewHolder.getInstance(ctx, contentView, items, currentIndex).let {
                guideView = it
                it.view?.let {
                    val sizeOfOneBlock = contentView.height.toFloat() / ViewHolder.numberOfRows
                    frame.addView(it, 1)
                    guideView?.setupNextViewLayout(contentView)
                    it.y = sizeOfOneBlock * (ViewHolder.numberOfRows - 1) + sizeOfOneBlock / 3
                }
            }
        }
    }

    // インタラクティブ・ガイドを非表示にする
    private fun hideGuide() {
        state = ScrollState.ANIMATING

        guideView?.view?.let { view ->
            view.animate()
                    .translationY(0F)
                    .setDuration(animationDuration)
                    .setUpdateListener {
                        guideView?.view?.let { v ->
                            guideView?.animateCells(v.y - v.height, true)
                        }
                    }
                    .withEndAction {
                        guideView?.animateRestCells()

                        Handler(Looper.getMainLooper()).postDelayed({
                            guideFrame?.let {
                                it.visibility = View.GONE
                                contentView.removeView(it)
                                Preference.randomGuideOnceLaunched = true
                            }
                            state = ScrollState.NONE
                        }, animationDuration)
                    }
                    .start()
        }
    }

    // Returns -1 when the value lies outside every interval
    private fun getIndexInInterval(value: Float, interval: Float, count: Int): Int {
        val size = interval / count
        var end = size
        for (index in 0..count) {
            if (value < end) {
                return index
            }
            end += size
        }
        return -1
    }

    /**
     * Durations are in milliseconds; flickThreshold is compared against GestureDetector velocities
     * in pixels per second.
     */
    companion object {
        private const val animationDuration = 300L
        private const val cellAnimationDuration = 300L

        private const val flickThreshold = 1000F

        fun getInstance(): RandomFragment {
            return RandomFragment()
        }
    }


    /**
     * One page: a view_random layout whose image cells show itemCount consecutive items; the
     * companion holds grid sizes and cell edges shared by every holder.
     */
    class ViewHolder {
        var view: View? = null

        var index: Int = -1

        /**
         * One entry per cell id found in the view, in row-major cell order.
         */
        private var itemHolders: List<ItemHolder> = emptyList()

        /**
         * Highest row already sent home during the current slide-in; row 0 is never scattered by
         * setupNextViewLayout, so 0 means no row needs it.
         */
        private var nextScrollIndex: Int = 0

        /**
         * Page p shows items p * itemCount up to the next page; with 15 cells, page 1 shows items
         * 15 to 29. Pending Picasso requests are cancelled so an earlier load cannot land in the
         * reused cell.
         */
        fun resetContent(items: List<RandomItem>, index: Int) {
            itemHolders.forEach {
                it.imageView.setImageDrawable(null)
            }
            adjustIndex(items, index)

            val offsetIndex = itemCount * this.index

            for (i in 0 until itemCount) {
                val holder = itemHolders[i]
                val itemIndex = offsetIndex + i

                holder.item = if (itemIndex < items.size) items[itemIndex] else null
                Picasso.get().cancelRequest(holder.imageView)
                loadImageView(holder.imageView, holder.item, placeHolders[i])
            }
        }

        private fun adjustIndex(items: List<RandomItem>, index: Int) {
            // Only whole pages are used, and leftover items past the last full page are never
            // shown. With 40 items and 15 per page, max is 1, so pages 0 and 1 exist and index 2
            // wraps to 0. If there are fewer items than one page, max is 0 and that page shows them.
            val max = maxOf(items.size / itemCount - 1, 0)

            this.index = when {
                index < 0 -> max
                index > max -> 0
                else -> index
            }
        }

        fun loadImageView(imageView: ImageView, item: RandomItem?, placeHolderId: Int) {
            if (item != null) {
                Picasso.get().load(item.imageUrl).placeholder(placeHolderId).into(imageView)
            } else {
                imageView.setImageResource(placeHolderId)
            }
        }

        /**
         * Cells are row-major: with 3 columns, row 2 column 1 is cell 7.
         */
        fun getItem(column: Int, row: Int): RandomItem? {
            if (column < 0 || column >= numberOfColumns) {
                return null
            }
            if (row < 0 || row >= numberOfRows) {
                return null
            }

            val index = numberOfColumns * row + column

            return if (index >= itemHolders.size) null else itemHolders[index].item
        }

        /**
         * imageCellIds throws until initializePropertiesIfNeeded has resolved the ids.
         */
        fun getImageView(index: Int): ImageView? {
            return view?.findViewById<View>(imageCellIds[index]) as? ImageView
        }

        private fun getImageView(column: Int, row: Int): ImageView? {
            return getImageView(numberOfColumns * row + column)
        }

        /**
         * Puts every cell back at its grid home with the width and height from originalX and
         * originalY; nothing happens before those are computed.
         */
        fun resetViewLayout() {
            if (view == null) {
                return
            }

            if (originalX == null || originalY == null) {
                return
            }

            for (row in 0 until numberOfRows) {
                for (column in 0 until numberOfColumns) {
                    getImageView(column, row)?.let {
                        val dx = originalX!![column]
                        it.x = dx.value
                        val dy = originalY!![row]
                        it.y = dy.value
                        it.layoutParams = FrameLayout.LayoutParams(dx.size, dy.size)
                    }
                }
            }
        }

        /**
         * The page is placed one container height down, out of view, and rows 1 onward are
         * scattered below it. With height 1000 and 5 rows, row 1 sits at 800 and row 4 at 1400.
         * With width 900, x falls between -450 and 1349.
         */
        fun setupNextViewLayout(contentView: View) {
            val view = view ?: return

            val width = contentView.width
            val xRange = width / 2.toFloat()

            val height = contentView.height
            val yInterval = height / numberOfRows.toFloat()

            view.y = height.toFloat()

            for (row in 1 until numberOfRows) {
                val y = yInterval * (row + 3)
                for (column in 0 until numberOfColumns) {
                    val x = Random().nextInt(Math.max(width, 100) * 2) - xRange

                    getImageView(column, row)?.let {
                        it.x = x
                        it.y = y
                    }
                }
            }
        }

        /**
         * Returns the highest row whose home bottom edge lies within the part of the page pulled
         * into view: rows ending at 200, 400, 600 with moved -450 give row 1, or row 0 while
         * animating.
         */
        private fun getNextViewScrollIndex(moved: Float, onAnimation: Boolean): Int {
            if (moved >= 0) {
                return 0
            }
            val y = originalY ?: return 0

            val y1 = -moved
            return (numberOfRows - 1 downTo 0).find {
                y1 >= y[it].value + y[it].size
            }?.let {
                if (onAnimation && it > 0) it - 1 else it
            } ?: 0
        }

        /**
         * Each cell of the row animates to its home x and y from originalX and originalY.
         */
        private fun animateCellsAt(row: Int) {
            val originalX = originalX ?: return
            val originalY = originalY ?: return

            (0 until numberOfColumns).forEach { column ->
                getImageView(column, row)?.let {
                    it.animate()
                            .translationX(originalX[column].value)
                            .translationY(originalY[row].value)
                            .setDuration(cellAnimationDuration)
                            .start()
                }
            }
        }

        /**
         * Rows only move forward and each starts once: with nextScrollIndex 1 and index 3, rows 2
         * and 3 start; a smaller index, from the finger moving back, starts nothing.
         */
        fun animateCells(moved: Float, onAnimation: Boolean) {
            val index = getNextViewScrollIndex(moved, onAnimation)

            if (index <= nextScrollIndex) {
                return
            }

            for (i in (nextScrollIndex + 1)..index) {
                animateCellsAt(i)
            }

            nextScrollIndex = index
        }

        /**
         * Sends the rows not yet started home and resets the counter, so the holder is ready for
         * its next slide-in.
         */
        fun animateRestCells() {
            for (i in (nextScrollIndex + 1) until numberOfRows) {
                animateCellsAt(i)
            }

            nextScrollIndex = 0
        }

        fun cancelAnimations() {
            view?.clearAnimation()

            for (row in 0 until numberOfRows) {
                for (column in 0 until numberOfColumns) {
                    getImageView(column, row)?.clearAnimation()
                }
            }
        }

        /**
         * item is null for cells past the end of the list; getItem then returns null and a tap
         * opens nothing.
         */
        class ItemHolder(var item: RandomItem?, val imageView: ImageView)

        /**
         * value is the start coordinate in pixels and size the length, both from makeDimensions.
         */
        class ItemDimension(val value: Float, val size: Int)

        companion object {
            /**
             * -1 marks values not computed yet; initializePropertiesIfNeeded fills them and
             * resetProperties clears them.
             */
            var numberOfColumns: Int = -1
            var numberOfRows: Int = -1

            /**
             * Indexed by cell position; its 15 entries match itemCount for both the 3 by 5 and the
             * 5 by 3 grid.
             */
            var placeHolders: Array<Int> = arrayOf(
                    R.drawable.random_saru1,
                    R.drawable.random_question,
                    R.drawable.random_saru2,
                    R.drawable.random_question,
                    R.drawable.random_saru3,
                    R.drawable.random_question,
                    R.drawable.random_saru4,
                    R.drawable.random_question,
                    R.drawable.random_saru1,
                    R.drawable.random_question,
                    R.drawable.random_saru2,
                    R.drawable.random_question,
                    R.drawable.random_saru3,
                    R.drawable.random_question,
                    R.drawable.random_saru4
            )

            private var imageCellIds_: Array<Int>? = null
            /**
             * Cell view ids in row-major order, found by resource name in
             * initializePropertiesIfNeeded.
             */
            val imageCellIds: Array<Int> get() = imageCellIds_!!

            val itemCount: Int get() = numberOfColumns * numberOfRows

            /**
             * The index is wrapped first, because the item offset is computed from it. The view is
             * inflated without attaching, so the caller adds it to the container.
             */
            fun getInstance(context: Context, contentView: FrameLayout, items: List<RandomItem>, index: Int): ViewHolder {
                val instance = ViewHolder()
                instance.adjustIndex(items, index)
                instance.view = LayoutInflater.from(context).inflate(R.layout.view_random, contentView, false)

                val offsetIndex = itemCount * instance.index
                instance.itemHolders = (0 until itemCount).mapNotNull {
                    instance.getImageView(it)?.let { imageView ->
                        val itemIndex = offsetIndex + it
                        val item = if (itemIndex < items.size) items[itemIndex] else null
                        instance.loadImageView(imageView, item, placeHolders[it])

                        ItemHolder(item, imageView)
                    }
                }

                instance.resetViewLayout()

                return instance
            }

            fun initializePropertiesIfNeeded(context: Context, contentView: FrameLayout) {
                if (numberOfColumns < 0) {
                    // A portrait container (width less than height) gets 3 columns and 5 rows; a
                    // landscape one gets 5 columns and 3 rows. Each value is computed only while
                    // unset.
                    numberOfColumns = if (contentView.width < contentView.height) numberForShortSide else numberForLongSide
                }
                if (numberOfRows < 0) {
                    numberOfRows = if (contentView.width < contentView.height) numberForLongSide else numberForShortSide
                }

                if (imageCellIds_ == null) {
                    imageCellIds_ = (0 until itemCount).map {
                        context.resources.getIdentifier("random_image_view_$it", "id", context.packageName)
                    }.toTypedArray()
                }

                if (originalX == null) {
                    originalX = makeDimensions(numberOfColumns, contentView.width)
                }
                if (originalY == null) {
                    originalY = makeDimensions(numberOfRows, contentView.height)
                }
            }

            fun resetProperties() {
                numberOfColumns = -1
                numberOfRows = -1

                originalX = null
                originalY = null
            }

            private var originalX: Array<ItemDimension>? = null
            private var originalY: Array<ItemDimension>? = null

            /**
             * Edges are rounded and the last slice ends exactly at interval, so the sizes add up:
             * 1000 split 3 ways gives starts 0, 333, 667 and sizes 333, 334, 333.
             */
            private fun makeDimensions(number: Int, interval: Int): Array<ItemDimension> {
                val dimensions = arrayListOf<ItemDimension>()
                val size = interval.toFloat() / number
                var start = 0F
                for (i in 0 until number) {
                    val location = Math.rint(start.toDouble()).toInt()
                    val nextLocation = if (i == number - 1) interval else Math.rint((start + size).toDouble()).toInt()
                    dimensions.add(ItemDimension(location.toFloat(), nextLocation - location))
                    start += size
                }
                return dimensions.toTypedArray()
            }

            private val numberForLongSide = 5
            private val numberForShortSide = 3
        }
    }
}
