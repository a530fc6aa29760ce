/*
 * Shows a home feed: it fetches one content document over HTTP with Retrofit and RxJava, flattens
 * it into HomeItem rows and shows them through a HomeRecyclerAdapter inside a swipe-to-refresh
 * RecyclerView. Control runs from reload or lifecycle callbacks into fetchIfNeeded. On success it
 * goes to updateItemsFromHomeContent, which stores the base rows, the past-day rows and a flat
 * content list, and then to updateRecyclerAdapter, which asks makeItems to assemble the rows that
 * are shown. Most fields are Pikkel state delegates, so the fetch state, collapse flags, filter
 * tag and lists are saved into the instance-state Bundle, provided restoreInstanceState runs in
 * onCreate before they are read. A FetchState value gates every fetch, and ConnectivityManager
 * callbacks reload the feed after an offline or failed fetch.
 */
package jp.co.dorrivex.hobonichiapp.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.google.android.material.snackbar.Snackbar
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.squareup.picasso.Picasso
import com.trello.rxlifecycle2.components.support.RxFragment
import com.trello.rxlifecycle2.kotlin.bindToLifecycle

import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.CancellationException

import jp.co.dorrivex.hobonichiapp.ConnectivityManager
import jp.co.dorrivex.hobonichiapp.HttpClientManager
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI
import jp.co.dorrivex.hobonichiapp.commonui.MiscItem
import jp.co.dorrivex.hobonichiapp.commonui.MiscRecyclerAdapter
import jp.co.dorrivex.hobonichiapp.isEqualList
import jp.co.dorrivex.hobonichiapp.network.FetchState
import jp.co.dorrivex.hobonichiapp.sanitizedString
import jp.co.dorrivex.hobonichiapp.tracking.EventTracker
import jp.co.dorrivex.hobonichiapp.webview.WebViewManager

import kotlin.jvm.internal.Ref

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Implements ConnectivityManager.Delegate so connectivity changes reach onConnected. Pikkel
 * supplies the state function that backs the persisted fields below.
 */
class TodayFragment : RxFragment(), ConnectivityManager.Delegate, Pikkel {
  // helper
  internal lateinit var contentView : FrameLayout
    private set
  /**
   * Set to null in onDestroyView. Most uses go through ?., so scroll and notify calls made after
   * the view is gone do nothing, and onResume checks it before fetching.
   */
  internal var recyclerView: RecyclerView? = null
    private set
  private var progressBar: ProgressBar? = null
  private var snackBar: Snackbar? = null

  internal var recyclerAdapter: HomeRecyclerAdapter? = null
    private set
  private var toolBar: Toolbar? = null
  private var filterToolBar: Toolbar? = null
  private var filterButton: LinearLayout? = null
  private var filterButtonTextView: TextView? = null
  private var filterButtonImageView: ImageView? = null
  /**
   * Non-null only while a popup exists. popupMenu() uses it to decide between opening and closing,
   * and the popup's dismiss listener clears it.
   */
  internal var popupMenu: PopupWindow? = null

  private var headerIcon: ImageView? = null

  // persistent state
  private val pikkelDelegate = PikkelDelegate()
  /**
   * Taken from the first day's date icon whenever fetched content replaces the stored lists, and
   * loaded into headerIcon by updateRecyclerAdapter.
   */
  private var headerIconUrl: String? by state(null)
  /**
   * Read by isHomeItemCollapsed for Darling rows, and forced back to true whenever the list is
   * reset after new content.
   */
  internal var darlingCollapsed: Boolean by state(true)
  /**
   * While true, makeItems inserts only the first three past-day rows. addPastDays sets it to
   * false, and a list reset sets it back to true.
   */
  private var pastDaysCollapsed: Boolean by state(true)
  /**
   * Started after a failed or offline fetch and stopped in onDestroyView. Its callbacks arrive
   * through the Delegate methods below.
   */
  private val connectivityManager = ConnectivityManager(this)

  /**
   * A value of -1 means there is no position to restore. A value of 0 is set on a reset or filter
   * change so the next rebuild scrolls to the top.
   */
  private var savedItemIndex: Int by state(-1)
  /**
   * Rows of the unfiltered list without the past days. A fetch compares them with new content to
   * decide whether to rebuild.
   */
  private var baseItems: List<HomeItem> by state(emptyList())
  /**
   * Rows for every day after the first. They begin with a Separator and a Header, and makeItems
   * splices them into baseItems at pastDaysIndex.
   */
  private var pastDaysItems: List<HomeItem> by state(emptyList())

  /**
   * Position of the Darling row in baseItems, or -1 when the content has none. The initial 1
   * matches a list that starts with one banner row.
   */
  internal var darlingIndex: Int by state(1)
    private set
  /**
   * Index in baseItems where the past-day rows are spliced. It stays -1 when the first day has no
   * contents, and addPastDays resets it to -1 when it is out of range.
   */
  private var pastDaysIndex: Int by state(-1)

  /**
   * Every heading and reading entry in feed order, kept only so that makeItems can filter by tag.
   */
  private var contents: List<HomeItem.Content> by state(emptyList())
  internal var badges: List<HomeItem.Badge> by state(emptyList())
    private set
  internal var tags: List<HomeItem.Tag> by state(emptyList())
    private set
  /**
   * When null the full feed is shown. When set, makeItems builds a list of tagged entries only and
   * the filter toolbar becomes visible.
   */
  private var filterTag: HomeItem.Tag? by state(null)

  /**
   * NEEDED lets fetchIfNeeded start a request, and FETCHING marks one in flight. DONE,
   * NOT_CONNECTED and ERROR_OCCURRED block further fetches until reload sets NEEDED again.
   */
  private var fetchState: FetchState by state(FetchState.NEEDED)
  private var updateUrl: String? by state(null)
  private var needsUpdate: Boolean by state(false)
  /**
   * Not kept in saved state. onPause clears it, so the home view event is logged at most once per
   * resume.
   */
  private var homeViewEventLogged = false

  /**
   * Set by reload so the next successful fetch rebuilds the list even when the content is
   * unchanged. It is cleared on success.
   */
  private var forceRefresh: Boolean by state(false)
  /**
   * Computed by updateItemsFromHomeContent and consumed by the next updateRecyclerAdapter, which
   * resets collapse flags, filter and scroll position.
   */
  private var needsResetRecyclerView: Boolean by state(false)

  /**
   * Holds -1 until setupViewParameters runs. After that it is the content width, capped at the max
   * width, minus the spacing on both sides.
   */
  internal var viewWidth = -1
    private set
  /**
   * While UNKNOWN, updateRecyclerAdapter returns without building rows, so rows wait until
   * setupViewParameters has measured the layout.
   */
  internal var viewWidthSize = HomeRecyclerAdapter.ViewHolder.ViewWidthSize.UNKNOWN
    private set

  // True between onResume and onPause
  private var isVisibleToUser = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Must come before any read of a state-backed field, or those fields keep their initial
    // values.
    restoreInstanceState(savedInstanceState)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val rootView = inflater.inflate(R.layout.fragment_home, container, false)
    this.contentView = rootView.findViewById(R.id.content_view)

    this.recyclerView = rootView.findViewById(R.id.recycler_view)
    // Disable change animations
    (this.recyclerView?.itemAnimator as? DefaultItemAnimator)?.supportsChangeAnimations = false
    headerIcon = rootView.findViewById(R.id.header_icon)
    progressBar = rootView.findViewById(R.id.progress)
    // Returning here leaves the adapter, toolbar, refresh layout and first fetch unset.
    if (this.recyclerView == null || progressBar == null) {
      return rootView
    }

    TodayLayoutAction(this)()

    // Setup RecyclerView
    val onCellClicked = { _: View, row: Int, _: Int ->
      val recyclerView = this.recyclerView!!
      val adapter = recyclerView.adapter as HomeRecyclerAdapter
      val item = adapter.items[row]
      val url = when (item) {
        is HomeItem.Banner -> {
          item.link
        }
        is HomeItem.ReadingHeading -> {
          item.link
        }
        is HomeItem.ReadingLarge -> {
          item.link
        }
        is HomeItem.ReadingSmall -> {
          // A collapsed ReadingSmall, the third past-day row while past days are hidden, yields no
          // URL, so tapping it opens nothing here.
          if (isHomeItemCollapsed(item)) {
            null
          } else {
            item.link
          }
        }
        is HomeItem.Store -> {
          item.link
        }
        is HomeItem.Live -> {
          item.link
        }
        is HomeItem.Footer -> {
          item.link
        }
        is HomeItem.FooterSmall -> {
          item.link
        }
        is HomeItem.ReadingHeader -> {
          item.link
        }
        else -> {
          null
        }
      }
      if (url != null) {
        openUrl(url)
      }
    }
    // Without a context the view is returned with no adapter, so the fetch setup below is skipped
    // as well.
    this.recyclerAdapter = context?.let { HomeRecyclerAdapter(it, TodayItemUtil(this), onCellClicked) } ?: run { return rootView }
    this.recyclerView?.adapter = this.recyclerAdapter
    val layoutManager = LinearLayoutManager(context)
    layoutManager.orientation = LinearLayoutManager.VERTICAL
    this.recyclerView?.layoutManager = layoutManager

    // Setup Toolbar
    this.toolBar = rootView.findViewById(R.id.toolbar)
    this.toolBar?.let { toolbar ->
      toolbar.title = ""
      toolbar.inflateMenu(R.menu.home_menu)
      toolbar.setOnMenuItemClickListener { item ->
        when(item.itemId) {
          R.id.menu_item_popup -> {
            // Opens the popup, or closes it if it is already showing.
            popupMenu()
          }
          R.id.menu_item_reload -> {
            this.reload()
          }
          R.id.menu_item_search -> {
            this.openUrl("https://www.daily-site.example/search/")
          }
        }
        // Returning true marks every menu click as handled, including ids not listed above.
        true
      }
    }

    this.filterToolBar = rootView.findViewById(R.id.filter_toolbar)
    this.filterButton = rootView.findViewById(R.id.filter_button)
    this.filterButtonTextView = rootView.findViewById(R.id.filter_button_text_view)
    this.filterButtonImageView = rootView.findViewById(R.id.filter_button_image_view)
    this.filterButton?.setOnClickListener {
      // Clears the tag filter. filterByTag returns early when no filter is active.
      this.filterByTag(null)
    }

    // Setup SwipeRefreshLayout
    val refreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
    refreshLayout.setColorSchemeResources(R.color.hoboBlue)
    // The dimension resource is in pixels as a Float and is truncated to Int.
    refreshLayout.setDistanceToTriggerSync(resources.getDimension(R.dimen.SwipeRefreshTriggerDistance).toInt())
    refreshLayout.setOnRefreshListener(TodayRefreshListener(refreshLayout, this))

    // A pending notification update takes priority. When updateIfNeeded handles it, no fetch
    // starts here, although its reload branch fetches by itself.
    if (!updateIfNeeded()) {
      when (this.fetchState) {
        FetchState.FETCHING -> {
          // A FETCHING value restored here belongs to a request bound to an earlier lifecycle that
          // ended without a result, so setting NEEDED lets fetchIfNeeded request again.
          this.fetchState = FetchState.NEEDED
        }
        FetchState.NOT_CONNECTED,
        FetchState.ERROR_OCCURRED -> {
          // After a failed or offline fetch, monitoring restarts so that a later onConnected
          // triggers reload.
          connectivityManager.start()
        }
        else -> {
        }
      }
      fetchIfNeeded()
    }
    return rootView
  }

  override fun onResume() {
    super.onResume()

    isVisibleToUser = true
    connectivityManager.onResume()

    // Shows an error snackbar only when the list is empty and the current fetch state has an error
    // message.
    updateToastWithFetchStatus()

    // A null recyclerView means onCreateView returned early or the view is already destroyed, so
    // nothing is fetched or logged.
    if (this.recyclerView != null) {
      if (!updateIfNeeded()) {
        fetchIfNeeded()
      }
      logHomeViewEvent()
    }
  }

  override fun onPause() {
    isVisibleToUser = false
    connectivityManager.onPause()

    hideToast()
    homeViewEventLogged = false

    super.onPause()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    // The position is stored before Pikkel writes the bundle so it is part of the saved state.
    saveItemIndex()
    saveInstanceState(outState)
  }

  override fun onDestroyView() {
    super.onDestroyView()

    // Captures the first visible row before the view reference is dropped, so a recreated view can
    // scroll back to it.
    saveItemIndex()
    this.recyclerView = null

    connectivityManager.stop()
  }

  // ConnectivityManager.Delegate

  override fun getConnectivityContext(): Context? {
    return context
  }

  override fun onConnected() {
    // Any reconnect forces a full reload, which sets NEEDED and forceRefresh together.
    reload()
  }

  override fun onDisconnected() {
    // Do nothing
  }

  private fun isNetworkConnected(): Boolean {
    return connectivityManager.isNetworkConnected()
  }

  /**
   * Marks a pending update, handled later by updateIfNeeded in onCreateView or onResume. A
   * non-null url is opened in place of a reload.
   */
  fun setNeedsUpdate(url: String? = null) {
    this.needsUpdate = true
    this.updateUrl = url
  }

  /**
   * Only switches between NEEDED and DONE. An in-flight or failed state is kept, so callers cannot
   * stop a running fetch or clear an error.
   */
  fun setNeedsFetch(needsFetch: Boolean) {
    when(this.fetchState) {
      FetchState.FETCHING,
      FetchState.NOT_CONNECTED,
      FetchState.ERROR_OCCURRED -> {
        return // Do nothing
      }
      else -> {
        this.fetchState = if (needsFetch) FetchState.NEEDED else FetchState.DONE
      }
    }
  }

  /**
   * Returns true when a pending update was handled: it logs the notification open, then either
   * opens the deep-link url once or reloads, and clears the flag.
   */
  fun updateIfNeeded(): Boolean {
    if (this.needsUpdate) {
      EventTracker.logNotificationOpen(this.updateUrl)
      // Open webview with deep-link if available
      if (this.updateUrl != null) {
        openUrl(this.updateUrl)
        this.updateUrl = null
      } else {
        reload()
      }
      this.needsUpdate = false
      return true
    }
    return false
  }

  fun resetView(smooth: Boolean) {
    // With past days expanded the list is long, so the scroll to the top is always instant.
    val smoothScroll = if (pastDaysCollapsed) smooth else false
    scrollToTop(smoothScroll)
  }

  private fun scrollToTop(smooth: Boolean) {
    if (smooth) {
      this.recyclerView?.smoothScrollToPosition(0)
    } else {
      this.recyclerView?.scrollToPosition(0)
    }
  }

  /**
   * Searches the adapter's current rows by equality and returns the first match, or -1 when there
   * is no adapter or no match.
   */
  internal fun indexOf(item: HomeItem): Int {
    return this.recyclerAdapter?.items?.indexOf(item) ?: -1
  }

  /**
   * Builds the rows with makeItems, replaces the whole adapter data, restores scroll, then syncs
   * the header icon and the filter toolbar with filterTag.
   */
  internal fun updateRecyclerAdapter() {
    if(viewWidthSize == HomeRecyclerAdapter.ViewHolder.ViewWidthSize.UNKNOWN) {
      return
    }

    if (needsResetRecyclerView) {
      this.darlingCollapsed = true
      this.pastDaysCollapsed = true
      this.filterTag = null
      // A saved index of 0 makes restoreItemIndex scroll to the top after the reset.
      this.savedItemIndex = 0
      this.needsResetRecyclerView = false
    }

    this.recyclerAdapter?.let { adapter ->
      adapter.items = makeItems()
      adapter.notifyDataSetChanged()
      // Runs after the data change so the saved index is checked against the new row count.
      restoreItemIndex()
    }

    if (headerIcon != null && headerIconUrl != null) {
      Picasso.get().load(headerIconUrl).into(headerIcon)
    }

    filterTag?.let { tag ->
      this.filterButtonTextView?.text = tag.name
      Picasso.get().load(tag.icon).placeholder(R.drawable.home_tag_empty).into(this.filterButtonImageView)
      this.filterToolBar?.visibility = View.VISIBLE
    } ?: run {
      // Cancels any pending tag icon load so a late result does not land in the hidden toolbar.
      this.filterButtonImageView?.let {
        Picasso.get().cancelRequest(it)
      }
      this.filterToolBar?.visibility = View.GONE
    }
  }

  /**
   * Example with density 2: the max width is 1024 px and the large width is 828 px. A content
   * width of 1200 gives MAX and a width of 1024, 900 gives LARGE, and 700 stays NORMAL.
   */
  internal fun setupViewParameters() {
    viewWidth = contentView.width

    val density = resources.displayMetrics.density
    val recyclerViewMaxWidth = (RECYCLER_VIEW_MAX_WIDTH * density).toInt()
    val recyclerViewLargeWidth = (RECYCLER_VIEW_LARGE_WIDTH * density).toInt()
    val halfSpacing = resources.getDimensionPixelSize(R.dimen.CellHalfSpacing)
    this.viewWidthSize = HomeRecyclerAdapter.ViewHolder.ViewWidthSize.NORMAL

    if (viewWidth >= recyclerViewMaxWidth) {
      viewWidth = recyclerViewMaxWidth
      val params = LinearLayout.LayoutParams(recyclerViewMaxWidth, contentView.height)
      params.gravity = Gravity.CENTER_HORIZONTAL
      params.setMargins(halfSpacing, halfSpacing, halfSpacing, halfSpacing)
      this.recyclerView?.layoutParams = params
      this.viewWidthSize = HomeRecyclerAdapter.ViewHolder.ViewWidthSize.MAX
    } else if (viewWidth >= recyclerViewLargeWidth) {
      this.viewWidthSize = HomeRecyclerAdapter.ViewHolder.ViewWidthSize.LARGE
    }

    // Applies to all three sizes, so viewWidth is the usable width inside the left and right half
    // spacing.
    viewWidth -= (halfSpacing * 2)
  }

  internal fun hideMenusIfNeeded() {
    toolBar?.let { toolbar ->
      val searchItem = toolbar.menu.findItem(R.id.menu_item_search)
      // The minimum is 360 dp, so on a density of 3 the search item shows only when the toolbar is
      // wider than 1080 px.
      val menuWidthMin = TOOLBAR_MENUS_MIN_WIDTH * resources.displayMetrics.density
      searchItem.isVisible = toolbar.width > menuWidthMin
    }
  }

  private val itemsCount: Int
    get() {
      return this.recyclerAdapter?.items?.size ?: 0
    }

  /**
   * Forces a new request even after DONE or an error, and makes the result rebuild the list even
   * if the content is unchanged.
   */
  internal fun reload() {
    fetchState = FetchState.NEEDED
    forceRefresh = true

    fetchIfNeeded()
  }

  private fun fetchIfNeeded() {
    if (fetchState != FetchState.NEEDED) {
      return
    }

    fetchState = FetchState.FETCHING

    // The progress bar appears only when there are no rows, so a refresh keeps the existing list
    // visible.
    if (this.itemsCount == 0) {
      showProgress()
    }
    hideToast()

    // Maps snake_case JSON keys onto camelCase Kotlin properties.
    val gson = GsonBuilder()
      .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
      .create()
    // A new Retrofit client is built per fetch. The request runs on the io scheduler and results
    // are delivered on the main thread.
    val fetch: Single<HomeContent> = Retrofit.Builder()
      .client(HttpClientManager.client)
      .baseUrl("https://www.daily-site.example")
      .addConverterFactory(GsonConverterFactory.create(gson))
      .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
      .build()
      .create(HomeContentClient::class.java)
      .fetch()
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())

    // The lifecycle binding ends the request with CancellationException when the fragment's
    // lifecycle ends.
    fetch.bindToLifecycle(this)
      .subscribe(object : SingleObserver<HomeContent> {
        override fun onSubscribe(d: Disposable) {
        }

        override fun onError(e: Throwable) {
          // Cancellation is not a failure: fetchState stays FETCHING, and onCreateView later turns
          // it back into NEEDED.
          if (e is CancellationException) {
            return
          }

          // Records whether the failure came from missing connectivity, which selects the error
          // message shown by updateToastWithFetchStatus.
          fetchState = if (!isNetworkConnected()) FetchState.NOT_CONNECTED else FetchState.ERROR_OCCURRED
          connectivityManager.start()

          hideProgress()

          // The snackbar is only shown while resumed. onResume shows it later otherwise.
          if (isVisibleToUser) {
            updateToastWithFetchStatus()
          }
        }

        override fun onSuccess(home: HomeContent) {
          // Rows are rebuilt only when the content changed or a reload forced it.
          if (updateItemsFromHomeContent(home)) {
            updateRecyclerAdapter()
          }

          // Marked DONE even when nothing changed, so no further fetch runs until reload or
          // setNeedsFetch(true).
          fetchState = FetchState.DONE
          forceRefresh = false

          hideProgress()
        }

      })
  }

  private fun saveItemIndex() {
    // Nothing is saved when the view is gone or the layout manager is not linear.
    val layoutManager = this.recyclerView?.layoutManager as? LinearLayoutManager
    layoutManager?.let {
      savedItemIndex = it.findFirstVisibleItemPosition()
    }
  }

  private fun restoreItemIndex() {
    if (savedItemIndex < 0) {
      return
    }
    // An out-of-range index is dropped without scrolling, but it is still cleared below.
    if (savedItemIndex < itemsCount) {
      this.recyclerView?.scrollToPosition(savedItemIndex)
    }
    savedItemIndex = -1
  }

  internal fun openUrl(url: String?) {
    // Null urls are ignored. Home content views are logged only for urls that open in the web view
    // and are not search pages, whose searches searchTextInWebView logs itself.
    url?.let { url_ ->
      WebViewManager.startActivityWithUrlForResult(activity, url_)

      if (WebViewManager.shouldOpenInWebView(url_) && !url_.startsWith("https://www.daily-site.example/search/")) {
        EventTracker.logHomeContent(url_)
      }
    }
  }

  /**
   * Darling rows follow darlingCollapsed. A ReadingSmall or ReadingHalf counts as collapsed only
   * when it is the third past-day row and past days are hidden.
   */
  internal fun isHomeItemCollapsed(item: HomeItem): Boolean {
    return when {
      item is HomeItem.Darling -> darlingCollapsed
      item is HomeItem.ReadingSmall || item is HomeItem.ReadingHalf -> {
        val index = indexOf(item)
        // With pastDaysIndex 9, the row at index 11 is the collapsed one: the first reading row
        // after the past-day Separator and Header.
        pastDaysCollapsed && index == pastDaysIndex + 2
      }
      else -> {
        false
      }
    }
  }

  /**
   * Lays out the first day: entry 0 becomes a large row, then entries go in pairs, with a small
   * row at every index 3, 6, 9, ... and at the last entry. For 6 entries: Large(0), Half(1,2),
   * Small(3), Half(4,5). Every entry is also added to newContents.
   */
  private fun makeToday(newItems: MutableList<HomeItem>, newContents: MutableList<HomeItem.Content>, contents: Array<HomeContent.Content>) {
    val count = contents.size
    var index = 0
    while (index < count) {
      val today = contents[index]
      newContents.add(HomeItem.Content(HomeItem.Content.Type.READING.rawValue, today.title, today.icon, today.text, today.link, today.badges, today.tags, null))

      if (index == 0) {
        newItems.add(HomeItem.ReadingLarge(today.title, today.icon, today.text, today.link, today.badges, today.tags))
      } else if ((index - 1) % 3 == 2 || index == count - 1) {
        newItems.add(HomeItem.ReadingSmall(today.title, today.icon, today.text, today.link, today.badges, today.tags))
      } else {
        // index + 1 is in range here because the last index always takes the small-row branch.
        val content2 = contents[index + 1]
        newContents.add(HomeItem.Content(HomeItem.Content.Type.READING.rawValue, content2.title, content2.icon, content2.text, content2.link, content2.badges, content2.tags, null))

        newItems.add(HomeItem.ReadingHalf(
          today.title, today.icon, today.text, today.link, today.badges, today.tags,
          content2.title, content2.icon, content2.text, content2.link, content2.badges, content2.tags
        ))
        index ++
      }
      index ++
    }
  }

  /**
   * Pairs a past day's entries into half rows, with a trailing small row when the count is odd: 5
   * entries give Half, Half, Small.
   */
  private fun makePastDays(isFirst: Boolean, newItems: MutableList<HomeItem>, newContents: MutableList<HomeItem.Content>, day: HomeContent.Date, contents: Array<HomeContent.Content>) {
    val count = contents.size
    var index = 0

    // Only the first past day opens with a Separator and a Header carrying the show-more title and
    // icon. Later days get a bare Header.
    if (isFirst) {
      newItems.add(HomeItem.Separator())
      newItems.add(HomeItem.Header(day.icon, getString(R.string.today_show_more_title), R.drawable.rollback))
    } else {
      newItems.add(HomeItem.Header(day.icon, null))
    }

    while(index < count) {
      val day0 = contents[index]
      newContents.add(HomeItem.Content(HomeItem.Content.Type.READING.rawValue, day0.title, day0.icon, day0.text, day0.link, day0.badges, day0.tags, null))

      if (index == count - 1) {
        newItems.add(HomeItem.ReadingSmall(day0.title, day0.icon, day0.text, day0.link, day0.badges, day0.tags))
        index++
      } else {
        val day1 = contents[index + 1]
        newContents.add(HomeItem.Content(HomeItem.Content.Type.READING.rawValue, day1.title, day1.icon, day1.text, day1.link, day1.badges, day1.tags, null))

        newItems.add(HomeItem.ReadingHalf(
          day0.title, day0.icon, day0.text, day0.link, day0.badges, day0.tags,
          day1.title, day1.icon, day1.text, day1.link, day1.badges, day1.tags
        ))
        index += 2
      }
    }
  }

  /**
   * With a filter tag it builds a tagged list: banner, matching headings, paired readings, banner
   * again. Otherwise it copies baseItems and splices in the past days. The result is a
   * MutableList, which addPastDays extends in place.
   */
  private fun makeItems(): List<HomeItem> {
    val tag = this.filterTag

    val items = mutableListOf<HomeItem>()
    if (tag != null) {
      // The tag banner appears at both ends of the filtered list, but only when the tag has banner
      // text.
      tag.bannerText?.let { bannerText ->
        items.add(HomeItem.ReadingHeader(bannerText, tag.bannerIcon, tag.bannerLink))
        items.add(HomeItem.Separator())
      }

      // Headings
      contents.filter {
        // Matching compares the tag name against each entry's tags list. Entries without tags
        // never match.
        it.type == HomeItem.Content.Type.HEADING.rawValue && it.tags?.contains(tag.name) == true
      }.forEach {
        items.add(HomeItem.ReadingHeading(it.title, it.icon, it.text, it.link, it.badges, it.tags, it.caption))
      }

      // Contents
      val taggedContents = contents.filter {
        it.type == HomeItem.Content.Type.READING.rawValue && it.tags?.contains(tag.name) == true
      }
      var index = 0
      while (index < taggedContents.size) {
        val content = taggedContents[index]
        if (index == taggedContents.size - 1) {
          items.add(HomeItem.ReadingSmall(content.title, content.icon, content.text, content.link, content.badges, content.tags))
          index ++
        } else {
          val content1 = taggedContents[index + 1]
          items.add(HomeItem.ReadingHalf(
            content.title, content.icon, content.text, content.link, content.badges, content.tags,
            content1.title, content1.icon, content1.text, content1.link, content1.badges, content1.tags
          ))
          index += 2
        }
      }

      tag.bannerText?.let { bannerText ->
        items.add(HomeItem.Separator())
        items.add(HomeItem.ReadingHeader(bannerText, tag.bannerIcon, tag.bannerLink))
      }
    } else {
      items += baseItems
      // Past days are spliced in only when there are more than two rows, that is a Separator, a
      // Header and at least one reading row.
      if (pastDaysItems.size > 2) {
        if (pastDaysCollapsed) {
          // Collapsed shows exactly three rows: Separator, Header and the first reading row, which
          // isHomeItemCollapsed then reports as collapsed.
          items.add(pastDaysIndex, pastDaysItems[0])
          items.add(pastDaysIndex + 1, pastDaysItems[1])
          items.add(pastDaysIndex + 2, pastDaysItems[2])
        } else {
          items.addAll(pastDaysIndex, pastDaysItems)
        }
      }
    }

    return items
  }

  /**
   * Converts fetched content into rows, badges, tags and contents in fixed section order, and
   * stores them only when they differ from the current ones or a reload forced it. The return
   * value tells the caller whether to rebuild.
   */
  private fun updateItemsFromHomeContent(home: HomeContent): Boolean {
    // Returns false without touching state when the fragment is detached, because the footer
    // strings need a context.
    context ?: run {
      return false
    }

    val newItems = ArrayList<HomeItem>()
    val newPastDays = ArrayList<HomeItem>()
    val newContents = ArrayList<HomeItem.Content>()
    val newBadges = ArrayList<HomeItem.Badge>()
    val newTags = ArrayList<HomeItem.Tag>()

    home.badges?.let {
      it.forEach {
        newBadges.add(HomeItem.Badge(it.name, it.fillColor, it.textColor))
      }
    }

    home.tags?.let { homeTags ->
      homeTags.forEach {
        newTags.add(HomeItem.Tag(it.name, it.icon, it.bannerIcon, it.bannerLink, it.bannerText))
      }
    }

    home.banner?.let {
      newItems.add(HomeItem.Banner(it.image, it.link))
    }

    var darlingIndex = -1
    home.darling?.let {
      // Records the Darling row's position before it is added: 0 with no banner, 1 after a banner.
      darlingIndex = newItems.size
      newItems.add(HomeItem.Darling(it.text, it.caption))
      // Link to the previous day's column
      newItems.add(HomeItem.Footer(context?.getString(R.string.today_yesterday_darling) as String, "https://www.daily-site.example/darling_column/yesterday.html"))
      newItems.add(HomeItem.Separator())
    }

    home.headlines?.let {
      it.forEach {
        newItems.add(HomeItem.ReadingHeading(it.title, it.icon, it.text, it.link, it.badges, it.tags, it.caption))
        newContents.add(HomeItem.Content(HomeItem.Content.Type.HEADING.rawValue, it.title, it.icon, it.text, it.link, it.badges, it.tags, it.caption))
      }
    }

    var pastDaysIndex = -1
    home.days?.let {
      val daysCount = it.size
      var dayIndex = 0
      while (dayIndex < daysCount) {
        val day = it[dayIndex].date
        it[dayIndex].contents?.let { contents ->
          if (dayIndex != 0) {
            // Days after the first go into newPastDays. Only day 1 gets the show-more header.
            makePastDays(dayIndex == 1, newPastDays, newContents, day, contents)
          } else {
            makeToday(newItems, newContents, contents)
            home.eventBanner?.let { eventBanner ->
              if (eventBanner.isNotEmpty()) {
                newItems.add(HomeItem.Separator())
                // A single event banner becomes a Store row, and two or more become one Link row
                // built from the first two entries.
                if (eventBanner.size == 1) {
                  newItems.add(HomeItem.Store(eventBanner[0].image, eventBanner[0].link))
                } else {
                  newItems.add(HomeItem.Link(eventBanner[0].image, eventBanner[0].link, eventBanner[1].image, eventBanner[1].link))
                }
              }
            }
            // Past days are spliced right after today's rows and the event banner, ahead of the
            // Separator added after the loop.
            pastDaysIndex = newItems.size
          }
        }

        dayIndex ++
      }
      newItems.add(HomeItem.Separator())
    }

    home.stores?.let {
      it.forEach {
        newItems.add(HomeItem.Store(it.icon, it.link))
      }
      newItems.add(HomeItem.Separator())
    }

    home.lives?.let {
      it.forEach {
        newItems.add(HomeItem.Live(it.liveType, it.liveImage, it.link, it.text, it.title, it.date, it.avatar))
      }
      newItems.add(HomeItem.Separator())
    }

    home.konetas?.let {
      // Needs at least three entries. Entries beyond the third are ignored.
      if (it.size >= 3) {
        val konetaS = it[0]
        val konetaM = it[1]
        val konetaL = it[2]
        newItems.add(HomeItem.Koneta(
          konetaS.icon, konetaS.link, konetaS.title,
          konetaM.icon, konetaM.link, konetaM.title,
          konetaL.icon, konetaL.link, konetaL.title
        ))
      }
    }

    home.regulars?.let {
      // Entries are paired into Regular rows, and an odd last entry is dropped: 5 entries give 2
      // rows.
      val count = it.size / 2
      var index = 0
      var newIndex = 0
      while (newIndex < count) {
        val rS = it[index]
        val rL = it[index + 1]
        newItems.add(HomeItem.Regular(
          rS.regularType, rS.icon, rS.liveImage, rS.link,
          rL.regularType, rL.icon, rL.liveImage, rL.link

        ))
        newIndex ++
        index += 2
      }
    }

    // One Separator follows these sections when either list is present, even if empty.
    if (home.regulars != null || home.konetas != null) {
      newItems.add(HomeItem.Separator())
    }

    home.links?.let {
      // Same pairing as regulars: an odd last link is dropped.
      val count = it.size / 2
      var index = 0
      var newIndex = 0
      while (newIndex < count) {
        val lS = it[index]
        val lL = it[index + 1]
        newItems.add(HomeItem.Link(lS.icon, lS.link, lL.icon, lL.link))
        newIndex ++
        index += 2
      }
      newItems.add(HomeItem.Separator())
    }

    newItems.add(HomeItem.FollowMe())
    newItems.add(HomeItem.Separator())

    var text: String
    text = context?.getString(R.string.today_footer_about_dorrivex) as String
    newItems.add(HomeItem.Footer(text, "https://www.daily-site.example/help/"))
    newItems.add(HomeItem.RowSeparator())
    text = context?.getString(R.string.today_footer_mail) as String
    newItems.add(HomeItem.Footer(text, "mailto:contact@daily-site.example"))
    newItems.add(HomeItem.RowSeparator())
    text = context?.getString(R.string.today_footer_dorrivex_sns) as String
    newItems.add(HomeItem.Footer(text, "https://www.daily-site.example/sns/"))
    newItems.add(HomeItem.RowSeparator())
    text = context?.getString(R.string.today_footer_apps) as String
    newItems.add(HomeItem.Footer(text, "https://www.daily-site.example/app/"))
    newItems.add(HomeItem.RowSeparator())
    text = context?.getString(R.string.today_footer_legal_descriptions) as String
    newItems.add(HomeItem.FooterSmall(text, "https://www.daily-site.example/store/conditions_of_use.html"))
    text = context?.getString(R.string.today_footer_store_terms) as String
    newItems.add(HomeItem.FooterSmall(text, "https://www.daily-site.example/store/sales_infomation.html"))
    text = context?.getString(R.string.today_footer_about_company) as String
    newItems.add(HomeItem.FooterSmall(text, "https://www.corp-site.example"))
    text = context?.getString(R.string.today_footer_privacy_policy) as String
    newItems.add(HomeItem.FooterSmall(text, "https://www.daily-site.example/help/privacy.html"))
    text = context?.getString(R.string.today_footer_app_terms) as String
    newItems.add(HomeItem.FooterSmall(text, "https://www.daily-site.example/app/terms/index.html"))

    val itemsImmutable = newItems.toList()
    val pastDaysImmutable = newPastDays.toList()
    val badgesImmutable = newBadges.toList()
    val tagsImmutable = newTags.toList()
    // Comparing all four lists catches any change in rows, past days, badges or tags. forceRefresh
    // rebuilds regardless.
    needsResetRecyclerView = forceRefresh
      || !(itemsImmutable isEqualList baseItems)
      || !(pastDaysImmutable isEqualList pastDaysItems)
      || !(badgesImmutable isEqualList badges)
      || !(tagsImmutable isEqualList tags)

    // When nothing changed, the stored state, including indexes and contents, is left as it was.
    if (needsResetRecyclerView) {
      this.baseItems = itemsImmutable
      this.darlingIndex = darlingIndex
      this.pastDaysItems = pastDaysImmutable
      this.pastDaysIndex = pastDaysIndex
      this.contents = newContents.toList()
      this.badges = badgesImmutable
      this.tags = tagsImmutable
      // The header icon is taken from the first day entry.
      home.days?.let {
        this.headerIconUrl = it[0].date.icon
      }
    }

    return needsResetRecyclerView
  }

  /**
   * Expands the past days in place: it repaints the collapsed third row and inserts the remaining
   * past-day rows after it, without rebuilding the whole list.
   */
  internal fun addPastDays() {
    // An index outside the current rows is cleared, so later expand attempts also return here.
    if (pastDaysIndex < 0 || pastDaysIndex >= itemsCount) {
      pastDaysIndex = -1
      return
    }
    pastDaysCollapsed = false
    // The payload lets the adapter redraw the formerly collapsed row without a full rebind.
    this.recyclerAdapter?.notifyItemChanged(pastDaysIndex + 2, Any())
    val items = this.recyclerAdapter?.items
    if (items is MutableList) {
      items.addAll(pastDaysIndex + 3, pastDaysItems.subList(3, pastDaysItems.size))
    }
    // Example: with 8 past-day rows and pastDaysIndex 9, rows 3 to 7 are inserted at positions 12
    // to 16.
    this.recyclerAdapter?.notifyItemRangeInserted(pastDaysIndex + 3, pastDaysItems.size - 3)
  }

  /**
   * Returns true when a copy dialog was shown for a non-empty TextView, and false otherwise.
   */
  internal fun copyTextToClipboard(view: View): Boolean {
    if (view is TextView) {
      if (view.text.isNotEmpty() && context != null) {
        // The dialog has exactly one option, so index 0 is the copy action.
        val items = arrayOf<CharSequence>(getString(R.string.message_copy_to_clipboard))

        AlertDialog.Builder(context as Context)
          .setItems(items) { _, index ->
            when (index) {
              0 -> {
                // 端末にコピー
                val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("", view.text)
                clipboard.setPrimaryClip(clip)

                showToastShortly(R.string.message_copied_to_clipboard)
              }
              else -> {
                return@setItems
              }
            }
          }
          .show()

        return true
      }
    }
    return false
  }

  internal fun searchTextInWebView(text: String) {
    // The text is sanitized, then URI-encoded into the q parameter of the search URL.
    openUrl("https://www.daily-site.example/search/" + "?q="+Uri.encode(text.sanitizedString()))
    EventTracker.logHomeSearch(text)
  }

  private fun logHomeViewEvent() {
    // Skipped when a pending update will open a deep link, and logged at most once between
    // onResume and onPause.
    if (!homeViewEventLogged && isVisibleToUser && (!needsUpdate || updateUrl == null)) {
      EventTracker.logViewEvent(EventTracker.AnalyticsViewEvent.HOME)
      homeViewEventLogged = true
    }
  }

  /**
   * Shows an indefinite error snackbar only when the list is empty, no snackbar is already up, and
   * the fetch state maps to a message.
   */
  private fun updateToastWithFetchStatus() {
    if (itemsCount > 0) {
      return
    }
    if (snackBar != null) {
      return
    }

    recyclerView?.let { recyclerView ->
      fetchState.getErrorMessageId()?.let { messageId ->
        snackBar = Snackbar.make(recyclerView, messageId, Snackbar.LENGTH_INDEFINITE)
        snackBar?.let { it.show() }
      }
    }
  }

  private fun hideToast() {
    snackBar?.dismiss()
    snackBar = null
  }

  /**
   * Replaces any current snackbar. The dismiss callback clears the field so an error snackbar can
   * appear again later.
   */
  private fun showToastShortly(resId: Int) {
    hideToast()

    // Needs the RecyclerView to exist; it is only called from the copy dialog while the view is
    // shown.
    snackBar = Snackbar.make(recyclerView!!, resId, Snackbar.LENGTH_SHORT)
    snackBar!!.addCallback(object : Snackbar.Callback() {
      override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        snackBar = null
      }
    })
    snackBar!!.show()
  }

  /**
   * Acts as a toggle: creates and shows the popup when none exists, otherwise dismisses it.
   */
  private fun popupMenu() {
    if (context == null) {
      return
    }

    if (popupMenu == null) {
      // The reference is handed to TodayPopupItemUtil before the edit text is created, and filled
      // right after.
      val editText = Ref.ObjectRef<EditText>()
      val itemUtil = TodayPopupItemUtil(this, editText)
      editText.element = MiscRecyclerAdapter.ViewHolderSearchCell.makeEditText(context!!, null, TodayPopupConfirmAction(itemUtil.doSearch))

      val view = layoutInflater.inflate(R.layout.view_home_menu, null)
      popupMenu = PopupWindow(context).apply {
        contentView = view
        width = LinearLayout.LayoutParams.WRAP_CONTENT
        height = LinearLayout.LayoutParams.WRAP_CONTENT
        isOutsideTouchable = true
        isTouchable = true
        // Focusable so the search field can take keyboard input. Touches outside close the popup.
        isFocusable = true

        setOnDismissListener {
          // Hides the keyboard and clears the field so the next tap creates a fresh popup.
          CommonUI.hideKeyboard(activity, this@TodayFragment.contentView)
          popupMenu = null
        }
      }

      // Menu items
      val miscRecyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
      // Text items open their URL. Any tap closes the popup.
      val onCellClicked: (View, Int, Int) -> Unit = { _, row, _ ->
        val adapter = miscRecyclerView.adapter as MiscRecyclerAdapter
        val item = adapter.items[row]
        if (item.type == MiscItem.Type.TEXT.rawValue) {
          openUrl(item.url)
        }

        popupMenu?.dismiss()
      }
      val items = makePopupMenuItems()
      miscRecyclerView.layoutManager = LinearLayoutManager(context)
      miscRecyclerView.adapter = MiscRecyclerAdapter(context!!, items, onCellClicked, itemUtil)
      miscRecyclerView.isFocusable = false

      // Dropped down from the toolbar and aligned to its end edge.
      popupMenu?.showAsDropDown(toolBar, 0, 0, Gravity.END)
    } else {
      popupMenu?.dismiss()
    }
  }

  /**
   * Fixed order: icon buttons, search field, then two text links.
   */
  private fun makePopupMenuItems(): List<MiscItem> {
    val items = ArrayList<MiscItem>()
    val textType = MiscItem.Type.TEXT.rawValue
    val searchType = MiscItem.Type.SEARCH.rawValue
    val iconButtonsType = MiscItem.Type.ICON_BUTTONS.rawValue

    items.add(MiscItem(iconButtonsType))
    items.add(MiscItem(searchType))

    items.add(MiscItem(textType, getString(R.string.today_contents_list), null, "https://www.daily-site.example/sp/contentslist.html"))
    items.add(MiscItem(textType, getString(R.string.today_store), null, "https://www.daily-site.example/store/"))

    return items.toList()
  }

  /**
   * Applies a tag filter, or clears it with null, rebuilds the list scrolled to the top, and logs
   * only when a tag is set.
   */
  internal fun filterByTag(tag: HomeItem.Tag?) {
    // Equality check: re-selecting the active tag, or clearing when no filter is set, does
    // nothing.
    if (tag == filterTag) {
      return
    }

    this.filterTag = tag
    this.savedItemIndex = 0
    updateRecyclerAdapter()

    this.filterTag?.let { EventTracker.logHomeFilter(it.name) }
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

  companion object {
    /**
     * Each access creates a new fragment.
     */
    val instance: TodayFragment
      get() = TodayFragment()
    /**
     * Widths are in dp and are multiplied by display density before comparing with pixel sizes.
     */
    private const val TOOLBAR_MENUS_MIN_WIDTH = 360
    private const val RECYCLER_VIEW_MAX_WIDTH = 512
    private const val RECYCLER_VIEW_LARGE_WIDTH = 414
  }

  // for Pikkel

  override fun getPikkelBundle(): Bundle? {
    return pikkelDelegate.pikkelBundle
  }

  override fun restoreInstanceState(savedInstanceState: Bundle?) {
    return pikkelDelegate.restoreInstanceState(savedInstanceState)
  }

  override fun saveInstanceState(outState: Bundle) {
    return pikkelDelegate.saveInstanceState(outState)
  }

  /**
   * Each state-backed property registers with the delegate, which saves and restores its value
   * through the Bundle.
   */
  override fun <T> state(initial: T) = pikkelDelegate.state(initial)
}
