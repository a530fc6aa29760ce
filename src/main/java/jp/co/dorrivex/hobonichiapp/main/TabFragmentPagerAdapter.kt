/*
 * Supplies the five pages of a tab pager. The TabIndex enum maps each position to a fragment
 * factory, an icon and a title, and the adapter asks it for a new fragment whenever the pager
 * needs a page. getItemPosition reports every page as stale, so a notifyDataSetChanged call makes
 * the pager drop its pages and instantiate them again. instantiateItem records the fragment
 * manager tag of each page it hands out, so callers can look up a tab's fragment later by
 * TabIndex.
 */
package jp.co.dorrivex.hobonichiapp.main

import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountFragment
import jp.co.dorrivex.hobonichiapp.favorites.FavoritesFragment
import jp.co.dorrivex.hobonichiapp.featured.FeaturedWebViewFragment
import jp.co.dorrivex.hobonichiapp.home.TodayFragment
import jp.co.dorrivex.hobonichiapp.misc.MiscFragment
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import jp.co.dorrivex.hobonichiapp.preferences.PreferenceNotificationFragment
import jp.co.dorrivex.hobonichiapp.random.RandomFragment
import jp.co.dorrivex.hobonichiapp.recommended.RecommendedFragment
import jp.co.dorrivex.hobonichiapp.webview.Tab2WebViewFragment
import jp.co.dorrivex.hobonichiapp.webview.WebViewFragment

class TabFragmentPagerAdapter(fragmentManager: FragmentManager) :
        FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Keyed by position and filled only by instantiateItem, so a tab that has never been
     * instantiated has no entry and getTagAtIndex returns null for it.
     */
    private val tagMap = mutableMapOf<Int, String?>()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return super.instantiateItem(container, position)
                .also {
                    // The super call returns a fragment already in the fragment manager under its
                    // generated tag, or a new one from getItem; the cast holds because getItem
                    // only returns Fragment.
                    tagMap[position] = (it as Fragment).tag
                }
    }

    enum class TabIndex(val index: Int) {

        TODAY(0) {
            override fun getFragment() = TodayFragment.instance
            override fun getDrawable() = R.drawable.tab_today
            override fun getTitle() = R.string.today_title
        },

        RECOMMENDED(1) {
            override fun getFragment(): Fragment {
                // With this flag on, tab2WebUrl must be non-null, or the !! throws when the page
                // is built.
                return if (Preference.isTab2Featured) {
                    Tab2WebViewFragment.getInstance(Preference.tab2WebUrl!!)
                } else {
                    RecommendedFragment.getInstance()
                }
            }
            override fun getDrawable() = R.drawable.tab_recommended
            override fun getTitle() = R.string.recommended_title
        },

        FAVORITES(2) {
            override fun getFragment() = FavoritesFragment.getInstance()
            override fun getDrawable() = R.drawable.tab_favorites
            override fun getTitle() = R.string.favorites_title
        },

        RANDOM(3) {
            override fun getFragment(): Fragment {
                return if (Preference.isFeatured) {
                    // Likewise, featuredWebUrl must be non-null whenever isFeatured is set.
                    FeaturedWebViewFragment.getInstance(Preference.featuredWebUrl!!)
                } else {
                    RandomFragment.getInstance()
                }
            }
            override fun getDrawable() = R.drawable.tab_random
            override fun getTitle() = R.string.random_title
        },

        MISC(4) {
            override fun getFragment(): Fragment {
                return when (menuUrl.substringBefore(":")) {
                    "menu" -> when (menuUrl.substringAfter(":")) {
                        "account" -> AccountFragment.getInstance()
                        "misc" -> MiscFragment.getInstance()
                        "random" -> RandomFragment.getInstance()
                        "notification" -> PreferenceNotificationFragment.getInstance()
                        else -> WebViewFragment.getInstance(menuUrl)
                    }
                    else -> WebViewFragment.getInstance(menuUrl)
                }
            }
            override fun getDrawable() = R.drawable.tab_misc
            override fun getTitle() = R.string.menu_title
        };

        abstract fun getFragment(): Fragment
        @DrawableRes abstract fun getDrawable(): Int
        @StringRes abstract fun getTitle(): Int

        companion object {
            /**
             * single throws when no entry, or more than one, carries this index, so any position
             * outside 0..4 fails here.
             */
            fun tabIndexAt(position: Int) = values().single { it.index == position }

            /**
             * Must equal the number of enum entries, because getCount returns it and every
             * position below it goes through tabIndexAt.
             */
            const val tabCount = 5
        }
    }

    override fun getItem(position: Int) = TabIndex.tabIndexAt(position).getFragment()


    fun getTagAtIndex(tabIndex: TabIndex): String? {
        return tagMap[tabIndex.index]
    }

    override fun getCount() = TabIndex.tabCount

    /**
     * FragmentPagerAdapter builds each page's tag from this id, so with ids equal to positions a
     * tab's tag stays the same across rebuilds.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getItemPosition(obj: Any) = POSITION_NONE

    companion object {
        /**
         * Held in the companion, so it is shared by every adapter instance; MISC reads it each
         * time it builds its page, and the default selects MiscFragment.
         */
        var menuUrl = "menu:misc"
    }
}
