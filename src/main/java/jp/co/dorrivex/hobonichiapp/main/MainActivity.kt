/*
 * Runs the main screen: a tab bar bound to a view pager of tab pages, plus a side menu that slides
 * in from the right as a recycler list. Startup restores Pikkel-saved fields and the update states
 * kept in Preference, builds the views, reads any notification extras and may start the guide.
 * Pending updates for the Today and Random tabs arrive from intent extras or sticky EventBus
 * events and pass through setUpdateState, which sets the tab badges; selecting the tab later hands
 * the update to its fragment and clears the badge. Remote config fetch results call updateTab,
 * which can swap the Recommended or Random page through replaceFragment, but holds the swap back
 * while that tab is selected. EventBus and the account listener are registered in onStart and
 * removed in onStop, and in-app messaging is suppressed while the activity is paused.
 */
package jp.co.dorrivex.hobonichiapp.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.material.tabs.TabLayout
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import jp.co.dorrivex.hobonichiapp.HttpClientManager
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountManager
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI
import jp.co.dorrivex.hobonichiapp.commonui.MiscItem
import jp.co.dorrivex.hobonichiapp.commonui.MiscRecyclerAdapter
import jp.co.dorrivex.hobonichiapp.favorites.FavoritesFragment
import jp.co.dorrivex.hobonichiapp.featured.FeaturedWebViewFragment
import jp.co.dorrivex.hobonichiapp.guide.GuideActivity
import jp.co.dorrivex.hobonichiapp.home.TodayFragment
import jp.co.dorrivex.hobonichiapp.messaging.MessagingManager
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import jp.co.dorrivex.hobonichiapp.random.RandomFragment
import jp.co.dorrivex.hobonichiapp.recommended.RecommendedFragment
import jp.co.dorrivex.hobonichiapp.remoteconfig.RemoteConfigManager
import jp.co.dorrivex.hobonichiapp.webview.WebViewFragment
import jp.co.dorrivex.hobonichiapp.getFragmentAt
import jp.co.dorrivex.hobonichiapp.instantiatePicasso
import jp.co.dorrivex.hobonichiapp.sanitizedString
import jp.co.dorrivex.hobonichiapp.setupTab

import kotlin.properties.ReadWriteProperty

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements Pikkel by forwarding each Pikkel call to pikkelDelegate, so properties declared with
 * state(...) are written to and read from the instance-state bundle.
 */
class MainActivity : RxAppCompatActivity(), Pikkel {
    companion object {
        const val EXTRA_TYPE = "type"
        const val EXTRA_TYPE_HOME = "home"
        const val EXTRA_TYPE_FEATURED = "featured"
        const val EXTRA_URL = "url"

        /**
         * A null type or url leaves that extra unset, and handleNotification then treats it as
         * absent; NEW_TASK lets a non-activity context start it, and CLEAR_TOP removes activities
         * stacked above an existing instance.
         */
        fun intent(context: Context, type: String?, url: String?): Intent {
            val intent = Intent(context, MainActivity::class.java)

            type?.let {
                intent.putExtra(EXTRA_TYPE, it)
            }

            url?.let {
                intent.putExtra(EXTRA_URL, it)
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

            return intent
        }

        const val GUIDE_FINISHED_KEY = "MainActivity.GuideFinished"

        /**
         * Result the guide sends back: onActivityResult finishes this activity only when finished
         * is false.
         */
        fun guideResultIntent(finished: Boolean): Intent {
            return Intent()
                .putExtra(GUIDE_FINISHED_KEY, finished)
        }

        /**
         * These are dp values; getMenuWidth multiplies them by the display density to get pixels.
         */
        const val MENU_VIEW_WIDTH_SMALL = 256
        const val MENU_VIEW_WIDTH = 300
        const val MENU_VIEW_WIDTH_THRESHOLD = 375

        /**
         * Milliseconds, used both for the slide of the menu list and for the fade of its
         * background in showMenu.
         */
        const val animationDuration = 300L
    }

    /**
     * Posted as a sticky EventBus event; id is the system notification id, which setUpdateState
     * cancels once the update has been used.
     */
    data class NotificationEvent(val id: Int, val type: String?, val url: String?)

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager

    private val pikkelDelegate = PikkelDelegate()
    /**
     * -1 means not yet known; onResume fills it once, onTabSelected keeps it current, and
     * fetchRemoteConfig reads it to skip fetching on the Recommended and Random tabs.
     */
    private var currentTabIndex = -1
    /**
     * Index of the tab whose swap updateTab deferred because it was selected, or -1 when none is
     * waiting.
     */
    private var heldTabIndex = -1
    /**
     * Carries the Today tab index so setUpdateState knows which badge to change;
     * restoreUpdateState replaces it with the stored Preference value.
     */
    private var todayUpdateState: Preference.UpdateState = Preference.UpdateState(TabFragmentPagerAdapter.TabIndex.TODAY.index)
    /**
     * Carries the RANDOM tab index; restoreUpdateState loads the stored value only when
     * Preference.isFeatured, otherwise this empty default stays.
     */
    private var featuredUpdateState: Preference.UpdateState = Preference.UpdateState(TabFragmentPagerAdapter.TabIndex.RANDOM.index)

    /**
     * Built once in setupMenu and handed to the search cell through getEditText, so the same view
     * and its text are reused whenever the cell is bound.
     */
    var searchEditText: EditText? = null

    private val accountStateListener = object : AccountManager.AccountStateListener {
        override fun onAccountStateChanged() {
        }
    }
    /**
     * Created on first access, not during onCreate.
     */
    val googleSignInClient: GoogleSignInClient by lazy {
        AccountManager.createGoogleSignInClient(this@MainActivity)
    }
    /**
     * Kept through Pikkel: onSaveInstanceState copies the live search text into it, and setupMenu
     * uses it to refill the search field after recreation.
     */
    private var editingSearchText by state<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setupMenu, which reads editingSearchText from the restored bundle.
        restoreInstanceState(savedInstanceState)
        // Loaded before setupTabLayout so setupTabs draws the badges from the stored state.
        restoreUpdateState()

        HttpClientManager.instantiate(this)
        instantiatePicasso(this)
        // Every setup step below looks up views by id, so the layout has to be set first.
        setContentView(R.layout.activity_main)
        CommonUI.changeStatusBarColor(this, window)

        setupKeyboardDetection()
        setupRemoteConfig()
        setupTabLayout()
        setupMenu()
        // Runs after setupTabLayout because it may select a tab and update badge views, which must
        // already exist.
        handleNotification()

        // May start GuideActivity for a result; the answer comes back in onActivityResult under
        // START_GUIDE.
        launchGuideIfNeeded()
    }

    override fun onStart() {
        super.onStart()

        // Sticky NotificationEvents posted while the activity was stopped are delivered on this
        // registration, and onNotificationEvent then removes them.
        EventBus.getDefault().register(this)
        AccountManager.addAccountStateListener(accountStateListener)

        // Fetches on every start, but fetchRemoteConfig returns early when Recommended or Random
        // is the current tab.
        fetchRemoteConfig()
    }

    override fun onResume() {
        super.onResume()

        // Passing false does not always allow messages; setInAppMessagingSuppressed still
        // suppresses them unless Today is selected with no pending update.
        setInAppMessagingSuppressed(false)

        // Only on the first resume, while currentTabIndex is still -1: a pending Today update
        // moves the user to Today, and selecting that tab makes the selected or reselected handler
        // give the update to TodayFragment and clear the badge.
        if (currentTabIndex < 0) {
            currentTabIndex = tabLayout.getSelectedTabPosition()

            if (todayUpdateState.hasUpdate) {
                currentTabIndex = TabFragmentPagerAdapter.TabIndex.TODAY.index
                tabLayout.getTabAt(currentTabIndex)?.select()
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Messages stay suppressed for as long as the activity is paused.
        setInAppMessagingSuppressed(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            DorrivexApp.RequestCode.START_GUIDE.rawValue -> {
                // A missing result intent counts as finished, so only an explicit false from
                // guideResultIntent closes this activity.
                val finished = data?.getBooleanExtra(GUIDE_FINISHED_KEY, false) ?: true
                if (!finished) {
                    finish()
                }
            }
            DorrivexApp.RequestCode.REGISTRATION.rawValue,
            DorrivexApp.RequestCode.SIGN_IN.rawValue -> {

            }
            DorrivexApp.RequestCode.WEB_VIEW.rawValue,
            DorrivexApp.RequestCode.FAVORITES_LIST.rawValue,
            DorrivexApp.RequestCode.HISTORY_LIST.rawValue -> {
                // Acts only on a cancelled return while a tab other than Today is current; the
                // extra flag then asks to switch back to Today.
                if (resultCode == Activity.RESULT_CANCELED &&
                        currentTabIndex != TabFragmentPagerAdapter.TabIndex.TODAY.index) {
                    data?.let { data ->
                        val webViewNeedsToGoHome = data.getBooleanExtra("web_view_needs_to_go_home", false)
                        if (webViewNeedsToGoHome) {
                            gotoHome()
                        }
                    }
                }
            }
        }
    }

    override fun onStop() {
        // Teardown mirrors onStart in reverse order and runs before super.onStop.
        AccountManager.removeAccountStateListener(accountStateListener)
        EventBus.getDefault().unregister(this)

        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Copies the live text into the Pikkel property before saveInstanceState writes the
        // bundle; after that call the bundle would not change.
        editingSearchText = searchEditText?.text.toString()

        saveInstanceState(outState)
        // Update states are also written to Preference on every save, so they survive the process;
        // restoreUpdateState reads them back.
        saveUpdateState()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Back closes an open menu first; showMenu(false) returns false when the menu is
                // already hidden, and then handling goes on.
                if (showMenu(false)) {
                    return true
                }

                // On any tab but Today, a web view page may first step back in its own history;
                // otherwise Back switches to Today and is consumed. On Today the key falls through
                // to super.
                if (currentTabIndex != TabFragmentPagerAdapter.TabIndex.TODAY.index) {
                    val fragment = viewPager.getFragmentAt(currentTabIndex)
                    if (fragment is WebViewFragment) {
                        if (fragment.goBackIfCan()) {
                            return true
                        }
                    }

                    tabLayout.getTabAt(TabFragmentPagerAdapter.TabIndex.TODAY.index)?.select()

                    return true
                }
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    fun gotoHome() {
        tabLayout.getTabAt(TabFragmentPagerAdapter.TabIndex.TODAY.index)?.select()
    }

    /**
     * Guesses whether the soft keyboard is open from how much shorter the visible window frame is
     * than the root view, and hides the tab bar while it is open.
     */
    private fun setupKeyboardDetection() {
        // Starts as null so the first layout pass always sets the tab bar visibility.
        var isOpen: Boolean? = null
        val rootView = findViewById<FrameLayout>(R.id.main_layout)
        rootView.viewTreeObserver?.addOnGlobalLayoutListener {
            val r = Rect()
            rootView.getWindowVisibleDisplayFrame(r)
            val heightDiff = rootView.rootView.height - r.height()
            // The 200dp threshold is converted to pixels: at density 3 it is 600px, so a 2400px
            // root with a 1500px visible frame gives a difference of 900 and counts as open.
            val isOpenNow = heightDiff > 200 * resources.displayMetrics.density
            // Visibility changes only when the open state flips, not on every layout pass.
            if (isOpenNow != isOpen) {
                if (isOpenNow) {
                    tabLayout.visibility = View.GONE
                } else {
                    tabLayout.visibility = View.VISIBLE
                }
                isOpen = isOpenNow
            }
        }
    }

    /**
     * Called at setup and again after each fragment swap in replaceFragment, since the tabs are
     * repopulated from the adapter after notifyDataSetChanged and need their custom views and
     * badges again.
     */
    private fun setupTabs() {
        for (i in 0 until TabFragmentPagerAdapter.TabIndex.tabCount) {
            val tabIndex = TabFragmentPagerAdapter.TabIndex.tabIndexAt(i)

            // The MISC tab gets a click listener that opens the side menu.
            if (i == TabFragmentPagerAdapter.TabIndex.MISC.index) {
                setupTab(tabLayout, tabIndex, View.OnClickListener {
                    showMenu(true)
                })
            } else {
                setupTab(tabLayout, tabIndex)
            }

            // Only the Today and Random tabs carry update badges.
            if (i == TabFragmentPagerAdapter.TabIndex.TODAY.index) {
                updateTabLayoutState(i, todayUpdateState.hasUpdate)
            } else if (i == TabFragmentPagerAdapter.TabIndex.RANDOM.index) {
                updateTabLayoutState(i, featuredUpdateState.hasUpdate)
            }
        }
    }

    private fun setupTabLayout() {
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.view_pager)

        viewPager.adapter = TabFragmentPagerAdapter(supportFragmentManager)
        // The adapter is set before setupWithViewPager so the tabs are created from its pages;
        // setupTabs then decorates those tabs.
        tabLayout.setupWithViewPager(viewPager)

        setupTabs()

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab == null) return
                // Every selection re-checks suppression, which lifts it only for Today without a
                // pending update.
                setInAppMessagingSuppressed(false)

                val tabIndex = tabLayout.selectedTabPosition
                if (tabIndex == TabFragmentPagerAdapter.TabIndex.TODAY.index) {
                    // 本日
                    val fragment = viewPager.getFragmentAt(tabIndex) as TodayFragment
                    // A pending update gives the fragment its url; without one the fragment is
                    // only flagged to fetch.
                    val updated = updateTodayFragmentIfNeeded(fragment)
                    if (!updated) {
                        fragment.setNeedsFetch(true)
                    }
                } else if (tabIndex == TabFragmentPagerAdapter.TabIndex.RECOMMENDED.index) {
                    // おすすめ
                    val fragment = viewPager.getFragmentAt(tabIndex)
                    if (fragment is RecommendedFragment) {
                        fragment.setNeedsFetch(true)
                    } else if (fragment is WebViewFragment) {
                    }
                } else if (tabIndex == TabFragmentPagerAdapter.TabIndex.RANDOM.index) {
                    // もる
                    val fragment = viewPager.getFragmentAt(tabIndex)
                    if (fragment is RandomFragment) {
                        // A RandomFragment reshuffles on each selection; a featured web view
                        // instead receives any pending update url.
                        fragment.shuffleIfAvailable()
                    } else if (fragment is FeaturedWebViewFragment) {
                        updateFeaturedFragmentIfNeeded(fragment)

                        // Shown at most once: the flag is set even when both title and message are
                        // null, so the guide is not retried.
                        if (!Preference.featuredGuideOnceLaunched) {
                            val title = Preference.featuredGuideTitle
                            val message = Preference.featuredGuideMessage

                            if (title != null || message != null) {
                                CommonUI.showMessageWithStrings(supportFragmentManager, title, message)
                            }
                            Preference.featuredGuideOnceLaunched = true
                        }
                    }
                }

                // Set before fetchRemoteConfig, which then skips the fetch when this tab is
                // Recommended or Random.
                currentTabIndex = tabIndex
                fetchRemoteConfig()
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                if (tab == null) return
                setInAppMessagingSuppressed(false)

                val tabIndex = tabLayout.selectedTabPosition
                if (tabIndex == TabFragmentPagerAdapter.TabIndex.TODAY.index) {
                    // 本日
                    val fragment = viewPager.getFragmentAt(tabIndex) as TodayFragment
                    val updated = updateTodayFragmentIfNeeded(fragment)
                    // With a pending update the url is handed over and the fragment updates at
                    // once; without one the view is reset.
                    if (updated) {
                        fragment.updateIfNeeded()
                    } else {
                        fragment.resetView(true)
                    }
                } else if (tabIndex == TabFragmentPagerAdapter.TabIndex.RECOMMENDED.index) {
                    // おすすめ
                    val fragment = viewPager.getFragmentAt(tabIndex)
                    if (fragment is RecommendedFragment) {
                        fragment.scrollToTop(true)
                    } else if (fragment is WebViewFragment) {
                        fragment.resetOrUpdateWebView()
                    }
                } else if (tabIndex == TabFragmentPagerAdapter.TabIndex.RANDOM.index) {
                    // もる
                    val fragment = viewPager.getFragmentAt(tabIndex)
                    if (fragment is RandomFragment) {
                    } else if (fragment is FeaturedWebViewFragment) {
                        updateFeaturedFragmentIfNeeded(fragment)
                        // The pending url is applied before resetOrUpdateWebView runs, so that
                        // call runs after the new url is set.
                        fragment.resetOrUpdateWebView()
                    }
                } else if (tabIndex == TabFragmentPagerAdapter.TabIndex.FAVORITES.index) {
                    // お気に入り
                    val fragment = viewPager.getFragmentAt(tabIndex) as FavoritesFragment
                    fragment.scrollToTop(true)
                }

                // Reselecting leaves currentTabIndex as it is, so the skip rule in
                // fetchRemoteConfig still uses the current tab.
                fetchRemoteConfig()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // A swap that updateTab held back while this tab was selected is made once it is
                // left, after the tab change has been dispatched.
                if (tab != null && tab.position == heldTabIndex) {
                    heldTabIndex = -1
                    tabLayout.post { updateTab(tab.position) }
                }
            }
        })
    }

    fun getMenuWidth(): Int {
        // The float density gives whole dp, so at 2.625 a 300dp menu comes out at 788px.
        val density = resources.displayMetrics.density
        val view = findViewById<FrameLayout>(R.id.menu_view)
        // Menu views narrower than 375dp get the 256dp width; all others get 300dp.
        if (view.width < Math.round(density * MENU_VIEW_WIDTH_THRESHOLD)) {
            return Math.round(density * MENU_VIEW_WIDTH_SMALL)
        }
        return Math.round(density * MENU_VIEW_WIDTH)
    }

    /**
     * Builds the fixed menu rows from top to bottom: search cell, icon rows, an untitled header,
     * link rows, then the apps header and apps cell, with separators between them. The url field
     * doubles as the action; values starting with "menu:" are handled by the click callback, and
     * miscItemUtil matches the same strings to pick icons, so a changed string must be changed in
     * both places.
     */
    private fun makeMenuItems(): List<MiscItem> {
        val list = mutableListOf<MiscItem>()
        val headerType = MiscItem.Type.HEADER.rawValue
        val simpleHeaderType = MiscItem.Type.HEADER_NO_TITLE.rawValue
        val sectionSeparatorType = MiscItem.Type.SECTION_SEPARATOR.rawValue
        val rowSeparatorType = MiscItem.Type.ROW_SEPARATOR.rawValue
        val textType = MiscItem.Type.TEXT.rawValue
        val iconTextType = MiscItem.Type.ICON_TEXT.rawValue
        val appsType = MiscItem.Type.APPS.rawValue
        val searchType = MiscItem.Type.SEARCH.rawValue

        list.add(MiscItem(searchType))
        list.add(MiscItem(sectionSeparatorType))
        list.add(MiscItem(iconTextType, getString(R.string.menu_item_contents), null, "https://www.portal.example/sp/contentslist.html"))
        list.add(MiscItem(rowSeparatorType))
        list.add(MiscItem(iconTextType, getString(R.string.menu_item_random), null, "menu:random"))
        list.add(MiscItem(rowSeparatorType))
        list.add(MiscItem(iconTextType, getString(R.string.menu_item_account), null, "menu:account"))
        list.add(MiscItem(rowSeparatorType))
        list.add(MiscItem(iconTextType, getString(R.string.menu_item_notifications), null, "menu:notification"))
        list.add(MiscItem(rowSeparatorType))
        list.add(MiscItem(iconTextType, getString(R.string.menu_item_misc), null, "menu:misc"))
        list.add(MiscItem(sectionSeparatorType))
        list.add(MiscItem(simpleHeaderType))
        list.add(MiscItem(sectionSeparatorType))
        list.add(MiscItem(textType, getString(R.string.menu_item_techo), null, "https://www.portal.example/store/techo/"))
        list.add(MiscItem(rowSeparatorType))
        list.add(MiscItem(textType, getString(R.string.menu_item_store), null, "https://www.portal.example/store/"))
        list.add(MiscItem(rowSeparatorType))
        list.add(MiscItem(textType, getString(R.string.menu_item_tobichi_tokyo), null, "https://www.portal.example/tobichi/tokyo/"))
        list.add(MiscItem(rowSeparatorType))
        list.add(MiscItem(textType, getString(R.string.menu_item_tobichi_kyoto), null, "https://www.portal.example/tobichi_kyoto/"))
        list.add(MiscItem(rowSeparatorType))
        list.add(MiscItem(textType, getString(R.string.menu_item_gakkou), null, "https://school.portal.example/"))
        list.add(MiscItem(rowSeparatorType))
        list.add(MiscItem(textType, getString(R.string.menu_item_seikatsunotanoshimi), null, "https://seikatsunotanoshimi.portal.example/"))
        list.add(MiscItem(sectionSeparatorType))
        list.add(MiscItem(headerType, getString(R.string.menu_apps_header)))
        list.add(MiscItem(appsType))

        // Returns a read-only copy of the built list.
        return list.toList()
    }

    private fun setupMenu() {
        val menuView = findViewById<FrameLayout>(R.id.menu_view)
        // Starts hidden; showMenu reads this visibility as the open or closed state.
        menuView.visibility = View.INVISIBLE

        // Returns true only for non-empty text, after closing the menu and loading the search
        // page; empty text does nothing and returns false.
        val doSearch = {
            val text = searchEditText?.text.toString()
            if (text.length > 0) {
                showMenu(false)
                searchTextInWebView(text)
                true
            } else {
                false
            }
        }

        // Built once with the saved text; getEditText hands this same view to the search cell.
        searchEditText = MiscRecyclerAdapter.ViewHolderSearchCell.makeEditText(this, editingSearchText, doSearch)

        // Shared with the touch listener below so a drag can be told apart from a tap.
        var isScrolling = false
        // position indexes the adapter items. TEXT and ICON_TEXT rows with a url either select the
        // Random tab (for "menu:random" when not featured) or load the url into the MISC tab; the
        // search row returns early so the menu stays open while typing; any other row type just
        // closes the menu.
        val callback: (View, Int, Int) -> Unit = callback@{ _, position, _ ->
            val recyclerView = findViewById<RecyclerView>(R.id.menu_recycler_view)
            val recyclerAdapter = recyclerView.adapter as MiscRecyclerAdapter
            val item = recyclerAdapter.items[position]

            when (item.type) {
                MiscItem.Type.TEXT.rawValue,
                MiscItem.Type.ICON_TEXT.rawValue -> {
                    item.url?.let {
                        if (it == "menu:random" && !Preference.isFeatured) {
                            tabLayout.getTabAt(TabFragmentPagerAdapter.TabIndex.RANDOM.index)?.select()
                        } else {
                            replaceFragmentByUrl(it)
                        }
                    }
                }
                MiscItem.Type.SEARCH.rawValue -> {
                    return@callback
                }
            }

            showMenu(false)
        }
        val miscItemUtil = object : MiscRecyclerAdapter.ViewHolder.MiscItemUtil {
            // Only ICON_TEXT rows with one of these urls get a drawable; every other row falls
            // back to the default.
            override fun getInt(item: MiscItem, position: Int): Int? {
                if (item.type == MiscItem.Type.ICON_TEXT.rawValue) {
                    item.url?.let {
                        when (it) {
                            "menu:misc" -> {
                                return R.drawable.main_menu_item_misc
                            }
                            "https://www.portal.example/sp/contentslist.html" -> {
                                return R.drawable.main_menu_item_contents
                            }
                            "menu:random" -> {
                                return R.drawable.main_menu_item_random
                            }
                            "menu:account" -> {
                                return R.drawable.main_menu_item_account
                            }
                            "menu:notification" -> {
                                return R.drawable.main_menu_item_bell
                            }
                            else -> {
                            }
                        }
                    }
                }

                return super.getInt(item, position)
            }
            // Every row gets the current menu width.
            override fun getViewWidth(item: MiscItem): Int {
                return getMenuWidth()
            }
            override fun getEditText(item: MiscItem): EditText? {
                return searchEditText
            }
            // The search cell runs doSearch. In the apps cell, positions 0, 1 and 2 each map to a
            // store link; any other position yields null and only closes the menu.
            override fun getOnClickListener(item: MiscItem, position: Int): View.OnClickListener? {
                return when (item.type) {
                    MiscItem.Type.SEARCH.rawValue -> {
                        View.OnClickListener {
                            doSearch()
                        }
                    }
                    MiscItem.Type.APPS.rawValue -> {
                        View.OnClickListener {
                            val url: String? = when (position) {
                                0 -> {
                                    "https://play.google.com/store/apps/details?id=jp.co.dorrivex.school"
                                }
                                1 -> {
                                    "https://play.google.com/store/apps/details?id=jp.co.dorrivex.earthball"
                                }
                                2 -> {
                                    "https://play.google.com/store/apps/details?id=jp.dokonoko.dokonokoapp"
                                }
                                else -> {
                                    null
                                }
                            }

                            url?.let {
                                val browserIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(it))

                                // Tries the store app package first; when no activity handles it,
                                // the copy without a package is started instead.
                                try {
                                    startActivity(Intent(browserIntent).setPackage("com.android.vending"))
                                } catch (e: ActivityNotFoundException) {
                                    startActivity(browserIntent)
                                }
                            }
                            showMenu(false)
                        }
                    }
                    else -> {
                        super.getOnClickListener(item, position)
                    }
                }
            }
        }

        val menuItems = makeMenuItems()
        val recyclerView = findViewById<RecyclerView>(R.id.menu_recycler_view)
        // Touches that reach the list itself: a down then up with no move closes the menu and
        // consumes the up; any move marks a scroll so a drag does not close it. Returning false
        // otherwise lets the list scroll.
        recyclerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                when (event.getAction()) {
                    MotionEvent.ACTION_DOWN -> isScrolling = false
                    MotionEvent.ACTION_UP -> when (isScrolling) {
                        true -> {
                        }
                        false -> {
                            showMenu(false)
                            return true
                        }
                    }
                    MotionEvent.ACTION_MOVE -> isScrolling = true
                }
                return false
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = MiscRecyclerAdapter(this, menuItems, callback, miscItemUtil)
        recyclerView.isFocusable = false

        // Tapping the dimmed background closes the menu.
        findViewById<FrameLayout>(R.id.menu_background).setOnClickListener {
            showMenu(false)
        }
    }

    /**
     * Returns true when an open or close animation was started and false when the menu is already
     * in the requested state, which onKeyDown uses to decide whether Back was consumed.
     */
    fun showMenu(show: Boolean): Boolean {
        val root = findViewById<FrameLayout>(R.id.main_layout)
        val menuView = findViewById<FrameLayout>(R.id.menu_view)
        val recyclerView = findViewById<RecyclerView>(R.id.menu_recycler_view)
        val background = findViewById<FrameLayout>(R.id.menu_background)
        val width = getMenuWidth()

        // The width is recomputed on every call, so a change in the menu view's size is applied on
        // the next open or close.
        val menuViewParams = recyclerView.layoutParams
        menuViewParams.width = width
        recyclerView.layoutParams = menuViewParams

        // During a close animation the menu view stays VISIBLE until the end action, so a request
        // to show in that window returns false.
        if (menuView.visibility != View.INVISIBLE) {
            if (show) {
                return false
            }

            // Slides the list right by its own width, then hides the menu and dismisses the
            // keyboard once the animation ends.
            recyclerView.animate().xBy(width.toFloat()).setDuration(animationDuration).withEndAction {
                menuView.visibility = View.INVISIBLE
                CommonUI.hideKeyboard(this, root)
            }.start()

            background.animate().alpha(0f).setDuration(animationDuration).start()
        } else {
            if (!show) {
                return false
            }

            // Starts at the root's right edge and slides left by the width: with a 1080px root and
            // a 788px width, x goes from 1080 to 292.
            recyclerView.x = root.width.toFloat()
            menuView.visibility = View.VISIBLE

            recyclerView.animate().xBy(-width.toFloat()).setDuration(animationDuration).start()
            background.animate().alpha(1f).setDuration(animationDuration).start()
        }

        return true
    }

    /**
     * Looks up the current page by its adapter tag and, only when checker returns true, replaces
     * it in the pager container with a fresh adapter.getItem page; a missing tag or fragment means
     * no change. Nothing is swapped once the activity is finishing.
     */
    private fun replaceFragment(index: TabFragmentPagerAdapter.TabIndex, checker: (Fragment, String) -> Boolean) {
        if (isFinishing) return

        val adapter = viewPager.adapter as TabFragmentPagerAdapter

        adapter.getTagAtIndex(index)?.let { tag ->
            val fragment = supportFragmentManager.findFragmentByTag(tag)
            fragment?.let {
                if (checker(fragment, tag)) {
                    supportFragmentManager.beginTransaction().replace(
                            viewPager.id,
                            adapter.getItem(index.index),
                            tag
                    ).commit()
                    // The transaction is executed at once so the fragment manager holds the new
                    // page before the adapter refresh, and setupTabs then restores the tab views.
                    supportFragmentManager.executePendingTransactions()
                    adapter.notifyDataSetChanged()
                    setupTabs()
                }
            }
        }
    }

    private fun replaceFragmentByUrl(url: String) {
        // The url is stored on the adapter class before replaceFragment builds the new MISC page.
        TabFragmentPagerAdapter.menuUrl = url

        val fragmentTab = TabFragmentPagerAdapter.TabIndex.MISC
        // The checker always returns true, so the MISC page is rebuilt on every call, even for the
        // same url.
        replaceFragment(fragmentTab, { _, _ ->
            true
        })

        tabLayout.getTabAt(fragmentTab.index)?.select()
    }

    fun searchTextInWebView(text: String) {
        // The text is sanitized, then percent-encoded by Uri.encode, so "a b&c" becomes
        // "a%20b%26c" in the query instead of splitting it.
        val urlString = "https://www.portal.example/search/?q=${Uri.encode(text.sanitizedString())}"
        replaceFragmentByUrl(urlString)
    }

    private fun updateTab(tabIndex: Int) {
        if (isFinishing) return
        // A tab the user is looking at is not swapped out from under them. Remote config changes
        // apply only to tabs that are not selected; a selected tab is swapped once it is left.
        if (tabLayout.selectedTabPosition == tabIndex) {
            heldTabIndex = tabIndex
            return
        }

        // Only RECOMMENDED and RANDOM can be swapped. Each checker is true when the current page
        // is the type that does not match the flag; for example, Preference.isFeatured true with a
        // RandomFragment showing triggers a swap.
        val fragmentTab = TabFragmentPagerAdapter.TabIndex.tabIndexAt(tabIndex)
        when (fragmentTab) {
            TabFragmentPagerAdapter.TabIndex.RECOMMENDED -> {
                replaceFragment(fragmentTab, { fragment, _ ->
                    (Preference.isTab2Featured && fragment is RecommendedFragment) ||
                    (!Preference.isTab2Featured && fragment is WebViewFragment)
                })
                setupTab(tabLayout, fragmentTab)
            }
            TabFragmentPagerAdapter.TabIndex.RANDOM -> {
                replaceFragment(fragmentTab, { fragment, _ ->
                    (Preference.isFeatured && fragment is RandomFragment) ||
                    (!Preference.isFeatured && fragment is FeaturedWebViewFragment)
                })
                setupTab(tabLayout, fragmentTab)
                // Runs whether or not a swap happened: when featured, the tab is marked updated
                // with no url and shows its badge; otherwise the state is cleared and any stored
                // notification is cancelled.
                setUpdateState(Preference.isFeatured, featuredUpdateState)
            }
            else -> {
            }
        }
    }

    private fun setupRemoteConfig() {
        RemoteConfigManager.setupRemoteConfig()
        fetchRemoteConfig()
    }

    private fun fetchRemoteConfig() {
        // No fetch while Recommended or Random is current; each fetch result passes a tab index on
        // to updateTab.
        if (currentTabIndex == TabFragmentPagerAdapter.TabIndex.RECOMMENDED.index ||
                currentTabIndex == TabFragmentPagerAdapter.TabIndex.RANDOM.index) {
            return
        }

        RemoteConfigManager.fetch(this, { updateTab(it) })
    }

    private fun saveUpdateState() {
        Preference.homeUpdateState = todayUpdateState
        Preference.featuredUpdateState = featuredUpdateState
    }

    private fun restoreUpdateState() {
        todayUpdateState = Preference.homeUpdateState
        // The featured state is loaded only in featured mode; otherwise the default with the
        // RANDOM index is kept.
        if (Preference.isFeatured) {
            featuredUpdateState = Preference.featuredUpdateState
        }
    }

    private fun updateTabLayoutState(tab: Int, hasUpdate: Boolean) {
        // Looks for the badge inside the tab's custom view; when the tab or its custom view is
        // missing, nothing changes.
        val tabLayoutTabView = tabLayout.getTabAt(tab)?.customView

        val badgeView = tabLayoutTabView?.findViewById<TextView>(R.id.tab_badge)

        if (hasUpdate) {
            badgeView?.let { tabLayoutBadge ->
                tabLayoutBadge.visibility = View.VISIBLE
                // The badge always shows "1", not a count; INVISIBLE in the other branch keeps its
                // layout space.
                tabLayoutBadge.text = "1"
            }
        } else {
            badgeView?.let { tabLayoutBadge ->
                tabLayoutBadge.visibility = View.INVISIBLE
                tabLayoutBadge.text = null
            }
        }
    }

    /**
     * Returns true only when a pending update was handed over; clearing it also cancels its
     * notification and hides the badge.
     */
    private fun updateTodayFragmentIfNeeded(fragment: TodayFragment): Boolean {
        if (!todayUpdateState.hasUpdate) return false

        fragment.setNeedsUpdate(todayUpdateState.url)

        setUpdateState(false, todayUpdateState)

        return true
    }

    private fun updateFeaturedFragmentIfNeeded(fragment: FeaturedWebViewFragment): Boolean {
        if (!featuredUpdateState.hasUpdate) return false

        fragment.setUpdateURL(featuredUpdateState.url)

        setUpdateState(false, featuredUpdateState)

        return true
    }

    /**
     * Central place for update state: true stores the url and notification id (both null by
     * default); false clears them and cancels the notification by its id. With an event of id 7
     * for home, the Today badge shows; selecting Today later passes the url and cancels
     * notification 7.
     */
    private fun setUpdateState(hasUpdate: Boolean, updateState: Preference.UpdateState,
                               urlToUpdate: String? = null, notifId: Int? = null) {
        if (hasUpdate) {
            updateState.url = urlToUpdate
            updateState.notificationId = notifId
        } else {
            updateState.url = null

            updateState.notificationId?.let {
                NotificationManagerCompat.from(this).cancel(it)
            }
            updateState.notificationId = null
        }

        updateState.hasUpdate = hasUpdate
        // Uses the tab index held in the state object, so the same call serves both Today and
        // Random.
        updateTabLayoutState(updateState.tabIndex, updateState.hasUpdate)
    }

    private fun handleNotification() {
        val type = intent.getStringExtra(EXTRA_TYPE)
        val url = intent.getStringExtra(EXTRA_URL)

        // Extras are removed after reading because the activity keeps the same intent across
        // recreation, and they would otherwise be applied again.
        intent.removeExtra(EXTRA_TYPE)
        intent.removeExtra(EXTRA_URL)

        type?.let {
            when (it) {
                EXTRA_TYPE_HOME -> {
                    // No notification id comes with the intent, so clearing this state later
                    // cancels nothing; unknown types are ignored.
                    setUpdateState(true, todayUpdateState, urlToUpdate = url)
                }
                EXTRA_TYPE_FEATURED -> {
                    setUpdateState(true, featuredUpdateState, urlToUpdate = url)
                    // Selecting Random lets its featured page pick up the url through
                    // updateFeaturedFragmentIfNeeded.
                    tabLayout.getTabAt(TabFragmentPagerAdapter.TabIndex.RANDOM.index)?.select()
                }
            }
        }
    }

    private fun setInAppMessagingSuppressed(suppressedIn: Boolean) {
        // Messages are allowed only when not forced off, Today is selected, and Today has no
        // pending update; every other case suppresses them.
        val suppressed: Boolean =
                if (suppressedIn) {
                    true
                } else if (tabLayout.selectedTabPosition == TabFragmentPagerAdapter.TabIndex.TODAY.index &&
                        !todayUpdateState.hasUpdate) {
                    false
                } else {
                    true
                }

        MessagingManager.setInAppMessagingSuppressed(suppressed)
    }

    /**
     * Sticky delivery on the main thread means an event posted before registration still arrives
     * when onStart registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onNotificationEvent(event: NotificationEvent) {
        event.type?.let {
            when (it) {
                EXTRA_TYPE_HOME -> {
                    setUpdateState(true, todayUpdateState, event.url, event.id)
                }
                EXTRA_TYPE_FEATURED -> {
                    setUpdateState(true, featuredUpdateState, event.url, event.id)
                }
            }
        }

        // Removed after handling so a later registration does not deliver it again; unlike
        // handleNotification, no tab is selected here.
        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * First shows the application guide; after that, the favorites guide only for signed-out
     * users, while a signed-in user has it marked done without seeing it. Both use the same
     * activity and request code.
     */
    private fun launchGuideIfNeeded(): Boolean {
        if (!Preference.applicationGuideOnceLaunched) {
            startActivityForResult(GuideActivity.intent(this), DorrivexApp.RequestCode.START_GUIDE.rawValue)
            return true
        }

        if (!Preference.favoritesGuideOnceLaunched) {
            if (AccountManager.isSignedIn) {
                Preference.favoritesGuideOnceLaunched = true
            } else {
                startActivityForResult(GuideActivity.intent(this), DorrivexApp.RequestCode.START_GUIDE.rawValue)
                return true
            }
        }

        return false
    }

    /**
     * The Pikkel overrides below all forward to pikkelDelegate, which holds the state properties.
     */
    override fun getPikkelBundle(): Bundle? {
        return pikkelDelegate.getPikkelBundle()
    }

    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        pikkelDelegate.restoreInstanceState(savedInstanceState)
    }

    override fun saveInstanceState(outState: Bundle) {
        pikkelDelegate.saveInstanceState(outState)
    }

    /**
     * Returns a property delegate whose value pikkelDelegate saves and restores with the
     * instance-state bundle.
     */
    override fun <T> state(initialValue: T): ReadWriteProperty<Pikkel, T> {
        return pikkelDelegate.state(initialValue)
    }
}
