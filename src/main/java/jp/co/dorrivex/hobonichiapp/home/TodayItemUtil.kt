/*
 * Supplies the Today tab's per-item behaviour to the home list's view holders by implementing
 * ItemUtil on top of a TodayFragment. Each method gets the HomeItem being bound and, where
 * relevant, an index naming which control inside that item is being wired. The returned listeners
 * capture both and call back into the fragment to open URLs, toggle collapse state, load past days
 * or filter by tag. Width, collapse, badge and tag queries read the fragment's state at bind time,
 * and item kinds not handled here fall through to ItemUtil's own implementation via super.
 */
package jp.co.dorrivex.hobonichiapp.home

import android.net.Uri
import android.net.Uri.Builder
import android.text.method.MovementMethod
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnLongClickListener
import android.widget.TextView
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.commonui.MutableLinkMovementMethod
import jp.co.dorrivex.hobonichiapp.commonui.MutableLinkMovementMethod.OnUrlClickListener
import jp.co.dorrivex.hobonichiapp.home.HomeItem.Badge
import jp.co.dorrivex.hobonichiapp.home.HomeItem.Darling
import jp.co.dorrivex.hobonichiapp.home.HomeItem.FollowMe
import jp.co.dorrivex.hobonichiapp.home.HomeItem.Koneta
import jp.co.dorrivex.hobonichiapp.home.HomeItem.Link
import jp.co.dorrivex.hobonichiapp.home.HomeItem.ReadingHalf
import jp.co.dorrivex.hobonichiapp.home.HomeItem.ReadingSmall
import jp.co.dorrivex.hobonichiapp.home.HomeItem.Regular
import jp.co.dorrivex.hobonichiapp.home.HomeItem.Tag
import jp.co.dorrivex.hobonichiapp.home.HomeRecyclerAdapter.ViewHolder.ItemUtil
import jp.co.dorrivex.hobonichiapp.home.HomeRecyclerAdapter.ViewHolder.ViewWidthSize
import jp.co.dorrivex.hobonichiapp.tracking.EventTracker

class TodayItemUtil internal constructor(private val fragment: TodayFragment) : ItemUtil {
    /**
     * Every item gets the same fragment-wide width class; item is ignored here and in
     * getViewWidth.
     */
    override fun getViewWidthSize(item: HomeItem): ViewWidthSize {
        return fragment.viewWidthSize
    }

    override fun getViewWidth(item: HomeItem): Int {
        return fragment.viewWidth
    }

    /**
     * Picks a listener by item kind, and one item yields a separate listener per index; an index
     * without a case gets a listener that does nothing or passes null to openUrl.
     */
    override fun getOnClickListener(item: HomeItem, index: Int): OnClickListener? {
        val listener: OnClickListener?
        if (item is Darling) {
            listener = object : OnClickListener {
                override fun onClick(v: View) {
                    when (index) {
                        0 -> {
                            // Index 0 toggles Darling between collapsed and expanded; the non-null
                            // payload asks the adapter for a partial rebind of that row.
                            fragment.darlingCollapsed = !fragment.darlingCollapsed
                            fragment.recyclerAdapter?.notifyItemChanged(fragment.indexOf(item), Any())
                            // After collapsing, the list jumps back to the Darling row; a negative
                            // darlingIndex skips the scroll.
                            if (fragment.darlingCollapsed && fragment.darlingIndex >= 0) {
                                fragment.recyclerView?.scrollToPosition(fragment.darlingIndex)
                            }
                            // The show-all event is logged only when expanding.
                            if (!fragment.darlingCollapsed) {
                                EventTracker.logHomeDarlingShowAllEvent()
                            }
                        }
                        // Indexes 1 to 3 share by tweet, Facebook and mail; Uri.Builder encodes
                        // the caption as a query value.
                        1 -> fragment.openUrl(
                            Builder()
                                .scheme("https")
                                .authority("twitter.com")
                                .path("/intent/tweet")
                                .appendQueryParameter("url", "https://www.dailypaper.example/home.html")
                                .appendQueryParameter("related", "dailypaper")
                                .appendQueryParameter("text", item.caption)
                                .build().toString()
                        )
                        2 -> fragment.openUrl(
                            Builder()
                                .scheme("https")
                                .authority("www.facebook.com")
                                .path("/sharer/sharer.php")
                                .appendQueryParameter("u", "https://www.dailypaper.example/home.html")
                                .build().toString()
                        )
                        // The subject is encoded with Uri.encode because this mailto string is
                        // concatenated rather than built.
                        3 -> fragment.openUrl(
                            "mailto:mail@dailypaper.example?subject=" + Uri.encode(fragment.getString(R.string.today_darling_title))
                        )
                    }
                }
            }
        } else if (item is ReadingSmall) {
            listener = object : OnClickListener {
                override fun onClick(v: View) {
                    // Reacts only to index 0 and only while collapsed, loading more past days; an
                    // expanded item ignores clicks.
                    if (fragment.isHomeItemCollapsed(item) && index == 0) {
                        fragment.addPastDays()
                    }
                }
            }
        } else if (item is ReadingHalf) {
            listener = object : OnClickListener {
                override fun onClick(v: View) {
                    // While collapsed only index 2 loads past days; once expanded, indexes 0 and 1
                    // open the item's two links.
                    if (fragment.isHomeItemCollapsed(item)) {
                        if (index == 2) {
                            fragment.addPastDays()
                        }
                    } else {
                        fragment.openUrl(
                            when (index) {
                                0 -> item.link1
                                1 -> item.link2
                                else -> null
                            }
                        )
                    }
                }
            }
        } else if (item is Link) {
            listener = object : OnClickListener {
                override fun onClick(v: View) {
                    fragment.openUrl(
                        when (index) {
                            0 -> item.link1
                            1 -> item.link2
                            else -> null
                        }
                    )
                }
            }
        } else if (item is Regular) {
            listener = object : OnClickListener {
                override fun onClick(v: View) {
                    fragment.openUrl(
                        when (index) {
                            0 -> item.link1
                            1 -> item.link2
                            else -> null
                        }
                    )
                }
            }
        } else if (item is Koneta) {
            // Koneta is the only item here with a third link, at index 2.
            listener = object : OnClickListener {
                override fun onClick(v: View) {
                    fragment.openUrl(
                        when (index) {
                            0 -> item.link1
                            1 -> item.link2
                            2 -> item.link3
                            else -> null
                        }
                    )
                }
            }
        } else if (item is FollowMe) {
            listener = object : OnClickListener {
                override fun onClick(v: View) {
                    // Indexes 0 to 4 map to fixed external pages that don't depend on the item.
                    fragment.openUrl(
                        when (index) {
                            0 -> "https://www.facebook.com/dailypaper"
                            1 -> "https://twitter.com/dailypaper"
                            2 -> "https://line.me/R/ti/p/%40dailypaper"
                            3 -> "https://www.instagram.com/dailypaper/"
                            4 -> "http://www.dailypaper.example/mailmagazine/index.html"
                            else -> null
                        }
                    )
                }
            }
        } else {
            listener = super.getOnClickListener(item, index)
        }
        return listener
    }

    override fun getOnLongClickListener(item: HomeItem, index: Int): OnLongClickListener? {
        val listener: OnLongClickListener?
        if (item is Darling) {
            listener = object : OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    // Only index 0 copies on long press; && skips the copy for other indexes, and
                    // the event is consumed only when copyTextToClipboard returns true.
                    return index == 0 && fragment.copyTextToClipboard(v)
                }
            }
        } else {
            listener = super.getOnLongClickListener(item, index)
        }
        return listener
    }

    override fun getMovementMethod(item: HomeItem, index: Int): MovementMethod? {
        val movementMethod: MovementMethod?
        if (item is Darling) {
            // Links tapped inside Darling text go to the fragment's openUrl instead of the default
            // link handling.
            movementMethod = MutableLinkMovementMethod.getInstance()
            movementMethod.onUrlClickListener = object : OnUrlClickListener {
                override fun onUrlClick(widget: TextView, uri: Uri) {
                    fragment.openUrl(uri.toString())
                }
            }
        } else {
            movementMethod = super.getMovementMethod(item, index)
        }
        return movementMethod
    }

    override fun getBoolean(item: HomeItem, index: Int): Boolean {
        // For the three collapsible kinds the flag is the fragment's collapsed state; index is
        // ignored.
        return if (item is Darling || item is ReadingSmall || item is ReadingHalf) {
            fragment.isHomeItemCollapsed(item)
        } else {
            super.getBoolean(item, index)
        }
    }

    override fun getBadge(item: HomeItem, name: String): Badge? {
        // The first badge with a matching name wins, null when none matches; item doesn't narrow
        // the search.
        return fragment.badges.firstOrNull { badge: Badge -> badge.name == name }
    }

    override fun getTag(item: HomeItem, name: String): Tag? {
        return fragment.tags.firstOrNull { it.name == name }
    }

    /**
     * Each tag gets a fresh listener asking the fragment to filter by that tag.
     */
    override fun getTagOnClickListener(tag: Tag): OnClickListener? {
        return object : OnClickListener {
            override fun onClick(v: View) {
                fragment.filterByTag(tag)
            }
        }
    }
}
