/*
 * Binds a mixed list of HomeItem values to a RecyclerView. getItemViewType turns each item's type
 * into an int, onCreateViewHolder maps that int to one layout and one ViewHolder subclass, and
 * onBindViewHolder hands the item at that position to the holder's setup. Holders ask the shared
 * ItemUtil for widths, size classes, click listeners, flags, badges and tags while they fill their
 * views. Badge and tag rows are built as child views at bind time and are torn down by cleanup,
 * which runs from onViewRecycled together with cancelling Picasso loads. A rebind that carries a
 * payload goes to update instead of setup and redraws only the expand state.
 */
package jp.co.dorrivex.hobonichiapp.home

import android.content.Context
import android.graphics.Paint
import android.text.method.MovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.home.HomeRecyclerAdapter.ViewHolder.BadgeType
import jp.co.dorrivex.hobonichiapp.bindView
import jp.co.dorrivex.hobonichiapp.hoboappResizedImageURL
import jp.co.dorrivex.hobonichiapp.onClick
import jp.co.dorrivex.hobonichiapp.overrideColor
import jp.co.dorrivex.hobonichiapp.overrideTextColor
import jp.co.dorrivex.hobonichiapp.toSpanned
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp

/**
 * context inflates every cell and resolves dimensions, itemUtil is passed unchanged to every setup
 * and update call, and itemClickListener is handed to each holder once, when it is created.
 */
class HomeRecyclerAdapter(
    private val context: Context,
    private val itemUtil: ViewHolder.ItemUtil,
    private val itemClickListener: (View, Int, Int) -> Unit
) : RecyclerView.Adapter<HomeRecyclerAdapter.ViewHolder>() {

    /**
     * Base for every cell holder. setup and update are empty here, so a subclass that does not
     * override them shows its inflated layout unchanged. The class also owns the badge and tag row
     * builders that the reading cells share.
     */
    open class ViewHolder(
        protected val context: Context,
        view: View
    ) : RecyclerView.ViewHolder(view) {

        companion object {
            /**
             * Passed to hoboappResizedImageURL for the icon of every reading cell: heading, large,
             * small and both halves of the half cell.
             */
            const val READING_ICON_SIZE = 720;
        }

        /**
         * Collects each TagViewHolder that addTags builds, across binds, until cleanup removes
         * them. Only the base class touches this list.
         */
        private val tagHolders: MutableList<TagViewHolder> = mutableListOf()

        /**
         * Read from resources on every access rather than cached. The reading cells subtract it
         * from the view width to get the cell width that addTags wraps against.
         */
        protected val halfSpaceMargin: Int
            get() {
                return context.resources.getDimensionPixelSize(R.dimen.CellHalfSpacing)
            }

        /**
         * Inset on each side of a tag row. addTags subtracts it twice from the cell width.
         */
        private val defaultMargin: Int
            get() {
                return context.resources.getDimensionPixelSize(R.dimen.HomeDefaultMargin)
            }

        /**
         * Gap counted after each tag, and also the top margin of every tag row after the first.
         */
        private val smallMargin: Int
            get() {
                return context.resources.getDimensionPixelSize(R.dimen.HomeSmallMargin)
            }

        /**
         * Callbacks the holders query while binding. Only the two width methods must be
         * implemented. The rest default to null or false, so a cell whose ItemUtil does not
         * override them gets no listener, movement method, badge or tag. The index argument is a
         * position within each holder; for example, ViewHolderDarling uses 0 for its more button
         * and 1 to 3 for its share buttons.
         */
        interface ItemUtil {
            fun getViewWidth(item: HomeItem): Int
            fun getViewWidthSize(item: HomeItem): ViewWidthSize
            fun getOnClickListener(item: HomeItem, index: Int): View.OnClickListener? {
                return null
            }
            fun getOnLongClickListener(item: HomeItem, index: Int): View.OnLongClickListener? {
                return null
            }
            /**
             * The holders only ever ask for index 0, and its meaning depends on the cell. In
             * ViewHolderDarling, true keeps the text collapsed. In the reading small and half
             * cells, true shows the gradient and the more button.
             */
            fun getBoolean(item: HomeItem, index: Int): Boolean {
                return false
            }
            fun getMovementMethod(item: HomeItem, index: Int): MovementMethod? {
                return null;
            }
            /**
             * addBadges calls this once per key in an item's badge array. A null result drops that
             * badge, but the badge still takes up its position when the remaining badges choose
             * their type.
             */
            fun getBadge(item: HomeItem, name: String): HomeItem.Badge? {
                return null
            }
            /**
             * addTags calls this once per key in an item's tag array. A null result skips that tag
             * entirely, so it adds no width to the row.
             */
            fun getTag(item: HomeItem, name: String): HomeItem.Tag? {
                return null
            }
            fun getTagOnClickListener(tag: HomeItem.Tag): View.OnClickListener? {
                return null
            }
        }

        /**
         * Size class of a cell, mapped to a text size per FontType. Holders assign the value to
         * TextView.textSize, which takes sp. Each larger class raises every role; for example,
         * DEFAULT_TITLE is 14 for NORMAL, 15 for LARGE and 17 for MAX.
         */
        enum class ViewWidthSize {
            UNKNOWN {
                override fun getTextSize(type: FontType): Float {
                    // UNKNOWN yields -1 rather than a size, and the holders pass whatever
                    // getTextSize returns straight to textSize.
                    return -1f
                }
            },
            NORMAL {
                override fun getTextSize(type: FontType): Float {
                    // These when expressions are exhaustive over FontType with no else branch. A
                    // new FontType constant will not compile until every size class maps it.
                    return when(type) {
                        FontType.DEFAULT_TITLE -> 14f
                        FontType.DEFAULT_DESCRIPTION -> 14f
                        FontType.DEFAULT_FOOTER -> 13f
                        FontType.DARLING_CONTENT -> 16f
                        FontType.DOKONOKO_DESCRIPTION -> 12f
                        FontType.LIVE_DATE -> 10f
                        FontType.KONETA_TITLE -> 14f
                    }
                }
            },
            LARGE {
                override fun getTextSize(type: FontType): Float {
                    return when(type) {
                        FontType.DEFAULT_TITLE -> 15f
                        FontType.DEFAULT_DESCRIPTION -> 15f
                        FontType.DEFAULT_FOOTER -> 14f
                        FontType.DARLING_CONTENT -> 17f
                        FontType.DOKONOKO_DESCRIPTION -> 13f
                        FontType.LIVE_DATE -> 11f
                        FontType.KONETA_TITLE -> 15f
                    }
                }
            },
            MAX {
                override fun getTextSize(type: FontType): Float {
                    return when(type) {
                        FontType.DEFAULT_TITLE -> 17f
                        FontType.DEFAULT_DESCRIPTION -> 17f
                        FontType.DEFAULT_FOOTER -> 16f
                        FontType.DARLING_CONTENT -> 19f
                        FontType.DOKONOKO_DESCRIPTION -> 15f
                        FontType.LIVE_DATE -> 12f
                        FontType.KONETA_TITLE -> 16f
                    }
                }
            };
            abstract fun getTextSize(type: FontType) : Float
        }

        /**
         * The text role being sized; each holder picks a role for each TextView. The DEFAULT_
         * roles are shared by several cells. DARLING_CONTENT, DOKONOKO_DESCRIPTION and
         * KONETA_TITLE are each used by one cell type, and LIVE_DATE by the two live cells.
         */
        enum class FontType {
            DEFAULT_TITLE,
            DEFAULT_DESCRIPTION,
            DEFAULT_FOOTER,
            DARLING_CONTENT,
            DOKONOKO_DESCRIPTION,
            LIVE_DATE,
            KONETA_TITLE
        }

        /**
         * Selects one of four badge layouts in BadgeViewHolder. addBadges picks the value from the
         * badge's position and the item's class, and UNKNOWN means no view is built.
         */
        enum class BadgeType {
            SQ,
            TL,
            BR,
            TL_BR,
            UNKNOWN
        }

        /**
         * Appends one BadgeViewHolder view to parent for each key that resolves to a badge. It
         * never removes existing children, so the row must be emptied by removeAllBadges, through
         * cleanup, before the holder is filled again. A null or empty array hides the row.
         */
        protected fun addBadges(parent: LinearLayout, badges: Array<String>?, item: HomeItem, itemUtil: ItemUtil) {
            if (badges == null || badges.isEmpty()) {
                parent.visibility = View.GONE
            } else {
                // index is the position within the original key array, not among resolved badges,
                // because it advances even when getBadge returns null.
                var index: Int = 0;
                for (key in badges) {
                    val badge: HomeItem.Badge? = itemUtil.getBadge(item, key)
                    badge?.let {
                        // Position decides the type. A lone badge is BR on a ReadingHeading and
                        // TL_BR on the other reading cells. Otherwise the first badge is SQ on a
                        // heading or TL elsewhere, the last is BR, and any middle one is SQ. For
                        // example, three keys on a ReadingLarge give TL, SQ, BR; the same keys on
                        // a ReadingHeading give SQ, SQ, BR.
                        val type: BadgeType = when {
                            // The single-badge case is tested first, so a one-element array never
                            // reaches the index == 0 branch below.
                            badges.size == 1 -> {
                                when (item) {
                                    is HomeItem.ReadingHeading -> BadgeType.BR
                                    is HomeItem.ReadingLarge,
                                    is HomeItem.ReadingSmall,
                                    is HomeItem.ReadingHalf -> BadgeType.TL_BR
                                    else -> BadgeType.UNKNOWN
                                }
                            }
                            index == 0 -> {
                                when (item) {
                                    is HomeItem.ReadingHeading -> BadgeType.SQ
                                    is HomeItem.ReadingLarge,
                                    is HomeItem.ReadingSmall,
                                    is HomeItem.ReadingHalf -> BadgeType.TL
                                    else -> BadgeType.UNKNOWN
                                }
                            }
                            index == badges.size.minus(1) -> {
                                when (item) {
                                    is HomeItem.ReadingHeading,
                                    is HomeItem.ReadingLarge,
                                    is HomeItem.ReadingSmall,
                                    is HomeItem.ReadingHalf -> BadgeType.BR
                                    else -> BadgeType.UNKNOWN
                                }
                            }
                            else -> {
                                when (item) {
                                    is HomeItem.ReadingHeading,
                                    is HomeItem.ReadingLarge,
                                    is HomeItem.ReadingSmall,
                                    is HomeItem.ReadingHalf -> BadgeType.SQ
                                    else -> BadgeType.UNKNOWN
                                }
                            }
                        }
                        // Items that are not one of the four reading classes resolve to UNKNOWN
                        // and add nothing, although the row is still made visible below.
                        if (type != BadgeType.UNKNOWN) {
                            val badgeViewHolder = BadgeViewHolder(context, parent, type, badge)
                            parent.addView(badgeViewHolder.view)
                        }
                    }
                    index++
                }
                // Visible whenever the array had keys, even if every key resolved to null and no
                // view was added.
                parent.visibility = View.VISIBLE
            }
        }

        /**
         * Drops every child of the row, which means every badge view that addBadges appended.
         */
        protected fun removeAllBadges(parent: LinearLayout) {
            parent.removeAllViews()
        }

        /**
         * Flows the item's tags into horizontal LinearLayout rows nested inside parent, wrapping
         * by estimated width. Like addBadges it only appends, so removeAllTags must run before the
         * next fill.
         */
        protected fun addTags(parent: LinearLayout, cellWidth: Int, tags: Array<String>?, item: HomeItem, itemUtil: ItemUtil) {
            if (tags == null || tags.isEmpty()) {
                parent.visibility = View.GONE
            } else {
                // A row may hold tags whose widths, each plus one smallMargin, sum to at most
                // rowWidth. Adding one smallMargin back cancels the margin counted after the row's
                // last tag. For example, cellWidth 1000, defaultMargin 40 and smallMargin 10 give
                // rowWidth 930.
                var rowWidth = cellWidth.minus(defaultMargin.times(2)).plus(smallMargin)

                // Tags are laid out in horizontal rows, starting a new row when the next tag does not fit
                var currentWidth: Int = 0
                // Stays null until the first row is opened. Once it is non-null, every later row
                // gets a top margin.
                var currentLayout: LinearLayout? = null
                for (key in tags) {
                    val tag: HomeItem.Tag? = itemUtil.getTag(item, key)
                    tag?.let {
                        val tagViewHolder = TagViewHolder(context, it)
                        // Kept so the base cleanup can dispose of this tag holder when the cell is
                        // recycled.
                        tagHolders.add(tagViewHolder)

                        // A null listener from ItemUtil leaves the tag without a click handler.
                        tagViewHolder.view?.setOnClickListener(itemUtil.getTagOnClickListener(it))
                        // The tag view is inflated without a parent, so it carries no layout
                        // params of its own. These wrap-content params are what the row uses to
                        // size it.
                        tagViewHolder.view?.layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        // The tag's width is estimated from its text before layout, plus the gap
                        // that follows it. Example with rowWidth 930 and viewWidths 310, 410 and
                        // 260: the first tag opens a row at 310, the second fits at 720, and the
                        // third would reach 980, so it opens a second row at 260.
                        val viewWidth: Int = tagViewHolder.width + smallMargin
                        // currentWidth == 0 forces a new row for the first tag, and again after an
                        // oversized tag resets the count below.
                        if (currentWidth == 0 || currentWidth.plus(viewWidth) > rowWidth) {
                            val newLayout = LinearLayout(context)
                            newLayout.orientation = LinearLayout.HORIZONTAL
                            val layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            if (currentLayout != null) {
                                // Only rows after the first get a top gap, so the block of rows
                                // starts flush with parent.
                                layoutParams.topMargin = smallMargin
                            }
                            newLayout.layoutParams = layoutParams
                            parent.addView(newLayout)
                            currentLayout = newLayout
                            currentWidth = 0
                        }
                        currentLayout?.addView(tagViewHolder.view)
                        currentWidth += viewWidth
                        // A tag wider than a whole row sits alone on its row. Resetting to 0
                        // forces the next tag onto a fresh row instead of squeezing it after the
                        // wide one.
                        if (currentWidth > rowWidth) {
                            currentWidth = 0
                        }
                    }
                }
                // Shown even when no tag resolved and parent holds no rows.
                parent.visibility = View.VISIBLE
            }
        }

        protected fun removeAllTags(parent: LinearLayout) {
            parent.removeAllViews()
        }

        /**
         * onBindViewHolder calls this with the full item, and subclasses fill every view here.
         * Each override first checks the item's concrete class and, on a mismatch, returns without
         * touching any view.
         */
        open fun setup(item: HomeItem, itemUtil: ItemUtil) {

        }

        /**
         * Called instead of setup when a rebind carries a payload. Only the Darling, reading small
         * and reading half cells override it, to redraw their expand state.
         */
        open fun update(item: HomeItem, itemUtil: ItemUtil) {

        }

        /**
         * Only the tag holders are cleaned up and dropped here. Subclasses cancel their own image
         * loads and clear their badge and tag rows.
         */
        open fun cleanup() {
            tagHolders.removeAll(ViewHolderCleanup)
        }
    }

    /**
     * Header cell with an optional title row and icon, and a date image loaded by Picasso.
     */
    class ViewHolderHeader(context: Context, view: View) : ViewHolder(context, view) {

        private val dateImageView: ImageView by view.bindView(R.id.date_image_view)
        private val titleGroup: Group by view.bindView(R.id.title_group)
        private val titleTextView: TextView by view.bindView(R.id.title_text_view)
        private val titleIconView: ImageView by view.bindView(R.id.title_icon_view)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            if (item !is HomeItem.Header) {
                return
            }
            super.setup(item, itemUtil)

            item.title?.let {
                titleGroup.visibility = View.VISIBLE
                titleTextView.text = it
                // A negative titleIcon means no icon resource is applied, so the icon view keeps
                // whatever it showed before.
                if (item.titleIcon >= 0) {
                    titleIconView.setImageResource(item.titleIcon)
                }

            } ?: kotlin.run {
                // A null title hides the whole group, icon included.
                titleGroup.visibility = View.GONE
            }
            Picasso.get().load(item.dateImage).into(dateImageView)
        }

        override fun cleanup() {
            super.cleanup()

            // Cancelling stops a load that is still pending for the previous item from landing in
            // this view after it is bound to another item.
            Picasso.get().cancelRequest(dateImageView)
        }
    }

    /**
     * Banner cell that only loads an image. Taps reach the adapter through the listener attached
     * when the holder was created.
     */
    class ViewHolderBanner(context: Context, view: View) : ViewHolder(context, view) {

        private val imageView: ImageView by view.bindView(R.id.image_view)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            if (item !is HomeItem.Banner) {
                return
            }
            super.setup(item, itemUtil)

            Picasso.get().load(item.image).into(imageView)
        }

        override fun cleanup() {
            super.cleanup()

            Picasso.get().cancelRequest(imageView)
        }

    }

    /**
     * Text cell with a collapsible body, a more/close button and three share buttons. The listener
     * indices are 0 for more, 1 for twitter, 2 for facebook and 3 for email.
     */
    class ViewHolderDarling(context: Context, view: View) : ViewHolder(context, view) {

        private val contentView: ConstraintLayout by view.bindView(R.id.content_view)
        private val contentTextView: TextView by view.bindView(R.id.text_view)
        private val twitterButton: Button by view.bindView(R.id.twitter_button)
        private val facebookButton: Button by view.bindView(R.id.facebook_button)
        private val emailButton: Button by view.bindView(R.id.email_button)
        private val moreButton: Button by view.bindView(R.id.more_button)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            if (item !is HomeItem.Darling) {
                return
            }
            super.setup(item, itemUtil)

            // Applies the collapsed or expanded state through the same path that payload rebinds
            // use, so both bind paths agree.
            update(item, itemUtil)
            moreButton.setOnClickListener(itemUtil.getOnClickListener(item, 0))

            val viewWidthSize = itemUtil.getViewWidthSize(item)

            contentTextView.text = item.text.toSpanned()
            // With a null movement method, the TextView does not route touches to clickable spans
            // in the text.
            contentTextView.movementMethod = itemUtil.getMovementMethod(item, 0)
            // Only this cell uses DARLING_CONTENT: for example 16 sp for NORMAL and 19 sp for MAX.
            contentTextView.textSize = viewWidthSize.getTextSize(FontType.DARLING_CONTENT)
            contentTextView.setOnLongClickListener(itemUtil.getOnLongClickListener(item, 0))

            twitterButton.setOnClickListener(itemUtil.getOnClickListener(item, 1))
            facebookButton.setOnClickListener(itemUtil.getOnClickListener(item, 2))
            emailButton.setOnClickListener(itemUtil.getOnClickListener(item, 3))
        }

        /**
         * super.update is called before the type check, unlike in setup. The base version is
         * empty, so the order changes nothing.
         */
        override fun update(item: HomeItem, itemUtil: ItemUtil) {
            super.update(item, itemUtil)
            if (item !is HomeItem.Darling) {
                return
            }

            // true means collapsed: 10 lines and the read-more label. false expands to 100 lines
            // and shows the close label.
            if (itemUtil.getBoolean(item, 0)) {
                moreButton.setText(R.string.today_read_more)
                contentTextView.setMaxLines(10)
            } else {
                moreButton.setText(R.string.today_close)
                contentTextView.setMaxLines(100)
                // maxTextureSize is a nullable app-wide value. When it is null, the background is
                // left as it is.
                DorrivexApp.maxTextureSize?.let {
                    // Plain background when the max texture size is 4096 or less
                    if (it <= 4096) {
                        contentView.setBackgroundColor(ContextCompat.getColor(context, R.color.whiteColor))
                    }
                }
            }
        }
    }

    /**
     * Reading cell with an image, title, description, optional caption footer, badges and tags.
     */
    class ViewHolderReadingHeading(context: Context, view: View) : ViewHolder(context, view) {

        private val imageView: ImageView by view.bindView(R.id.image_view)
        private val titleTextView: TextView by view.bindView(R.id.title_text_view)
        private val descriptionTextView: TextView by view.bindView(R.id.text_view)
        private val badgesView: LinearLayout by view.bindView(R.id.badges_layout)
        private val tagsView: LinearLayout by view.bindView(R.id.tags_layout)
        private val footerTextView: TextView by view.bindView(R.id.footer_text_view)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            if (item !is HomeItem.ReadingHeading) {
                return
            }
            super.setup(item, itemUtil)

            // The cell width is the view width less one halfSpaceMargin on each side. For example,
            // 1080 with halfSpaceMargin 8 gives 1064, which addTags then narrows further by its
            // own margins.
            val cellWidth = itemUtil.getViewWidth(item).minus(halfSpaceMargin.times(2))
            val viewWidthSize = itemUtil.getViewWidthSize(item)

            titleTextView.text = item.title
            titleTextView.textSize = viewWidthSize.getTextSize(FontType.DEFAULT_TITLE)

            descriptionTextView.text = item.text
            descriptionTextView.textSize = viewWidthSize.getTextSize(FontType.DEFAULT_DESCRIPTION)

            // A null caption hides the footer. The footer's text size is set only when the footer
            // is shown.
            item.caption?.let {
                footerTextView.visibility = View.VISIBLE

                footerTextView.text = it
                footerTextView.textSize = viewWidthSize.getTextSize(FontType.DEFAULT_FOOTER)
            } ?: kotlin.run{
                footerTextView.visibility = View.GONE
            }

            Picasso.get().load(item.icon.hoboappResizedImageURL(ViewHolder.READING_ICON_SIZE)).into(imageView)

            // Badges and tags are appended, relying on cleanup having emptied both rows when this
            // holder was last recycled.
            addBadges(badgesView, item.badges, item, itemUtil)
            addTags(tagsView, cellWidth, item.tags, item, itemUtil)
        }

        /**
         * Besides cancelling the icon load, this empties the badge and tag rows that setup filled,
         * so the next setup starts with no children.
         */
        override fun cleanup() {
            super.cleanup()

            Picasso.get().cancelRequest(imageView)

            removeAllBadges(badgesView)
            removeAllTags(tagsView)
        }
    }

    /**
     * Same as the heading cell without the caption footer. Its badges take TL for the first of
     * several and TL_BR for a lone one, where the heading uses SQ and BR.
     */
    class ViewHolderReadingLarge(context: Context, view: View) : ViewHolder(context, view) {

        private val imageView: ImageView by view.bindView(R.id.image_view)
        private val titleTextView: TextView by view.bindView(R.id.title_text_view)
        private val descriptionTextView: TextView by view.bindView(R.id.text_view)
        private val badgesView: LinearLayout by view.bindView(R.id.badges_layout)
        private val tagsView: LinearLayout by view.bindView(R.id.tags_layout)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            if (item !is HomeItem.ReadingLarge) {
                return
            }
            super.setup(item, itemUtil)

            val cellWidth = itemUtil.getViewWidth(item).minus(halfSpaceMargin.times(2))
            val viewWidthSize = itemUtil.getViewWidthSize(item)

            titleTextView.text = item.title
            titleTextView.textSize = viewWidthSize.getTextSize(FontType.DEFAULT_TITLE)

            descriptionTextView.text = item.text
            descriptionTextView.textSize = viewWidthSize.getTextSize(FontType.DEFAULT_DESCRIPTION)

            Picasso.get().load(item.icon.hoboappResizedImageURL(ViewHolder.READING_ICON_SIZE)).into(imageView)

            addBadges(badgesView, item.badges, item, itemUtil)
            addTags(tagsView, cellWidth, item.tags, item, itemUtil)
        }

        override fun cleanup() {
            super.cleanup()

            Picasso.get().cancelRequest(imageView)

            removeAllBadges(badgesView)
            removeAllTags(tagsView)
        }
    }

    /**
     * Reading cell whose body can be covered by a gradient and a more button, depending on
     * ItemUtil.getBoolean(item, 0).
     */
    class ViewHolderReadingSmall(context: Context, view: View) : ViewHolder(context, view) {

        private val imageView: ImageView by view.bindView(R.id.image_view)
        private val titleTextView: TextView by view.bindView(R.id.title_text_view)
        private val descriptionTextView: TextView by view.bindView(R.id.text_view)
        private val badgesView: LinearLayout by view.bindView(R.id.badges_layout)
        private val tagsView: LinearLayout by view.bindView(R.id.tags_layout)
        private val gradientGroup: Group by view.bindView(R.id.gradient_group)
        private val moreButton: Button by view.bindView(R.id.more_button)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            if (item !is HomeItem.ReadingSmall) {
                return
            }
            super.setup(item, itemUtil)

            val viewWidthSize = itemUtil.getViewWidthSize(item)

            titleTextView.text = item.title
            titleTextView.textSize = viewWidthSize.getTextSize(FontType.DEFAULT_TITLE)

            descriptionTextView.text = item.text
            descriptionTextView.textSize = viewWidthSize.getTextSize(FontType.DEFAULT_DESCRIPTION)

            Picasso.get().load(item.icon.hoboappResizedImageURL(ViewHolder.READING_ICON_SIZE)).into(imageView)

            update(item, itemUtil)

            // Computed the same way as in the heading and large cells: the view width less two
            // halfSpaceMargins.
            val cellWidth = itemUtil.getViewWidth(item).minus(halfSpaceMargin.times(2))

            addBadges(badgesView, item.badges, item, itemUtil)
            addTags(tagsView, cellWidth, item.tags, item, itemUtil)
        }

        override fun cleanup() {
            super.cleanup()

            Picasso.get().cancelRequest(imageView)

            removeAllBadges(badgesView)
            removeAllTags(tagsView)
        }

        /**
         * The gradient group and the more button both get listener 0. When the flag is false, only
         * the group is hidden; listeners set on an earlier bind stay attached.
         */
        override fun update(item: HomeItem, itemUtil: ItemUtil) {
            super.update(item, itemUtil)
            if (item !is HomeItem.ReadingSmall) {
                return
            }

            if (itemUtil.getBoolean(item, 0)) {
                gradientGroup.visibility = View.VISIBLE
                gradientGroup.setOnClickListener(itemUtil.getOnClickListener(item, 0))
                moreButton.setOnClickListener(itemUtil.getOnClickListener(item, 0))
            } else {
                gradientGroup.visibility = View.GONE
            }
        }
    }

    /**
     * Two reading entries side by side in one cell, each with its own image, texts, badges and
     * tags. Listener index 0 is the first half and 1 the second; index 2 is shared by both
     * gradient edges and the more button.
     */
    class ViewHolderReadingHalf(context: Context, view: View) : ViewHolder(context, view) {

        private val contentView1: View by view.bindView(R.id.content_background1)
        private val contentView2: View by view.bindView(R.id.content_background2)
        private val imageView1: ImageView by view.bindView(R.id.image_view1)
        private val titleTextView1: TextView by view.bindView(R.id.title_text_view1)
        private val descriptionTextView1: TextView by view.bindView(R.id.text_view1)
        private val badgesView1: LinearLayout by view.bindView(R.id.badges_layout1)
        private val tagsView1: LinearLayout by view.bindView(R.id.tags_layout1)
        private val imageView2: ImageView by view.bindView(R.id.image_view2)
        private val titleTextView2: TextView by view.bindView(R.id.title_text_view2)
        private val descriptionTextView2: TextView by view.bindView(R.id.text_view2)
        private val badgesView2: LinearLayout by view.bindView(R.id.badges_layout2)
        private val tagsView2: LinearLayout by view.bindView(R.id.tags_layout2)
        private val gradientGroup: Group by view.bindView(R.id.gradient_group)
        private val gradientUpper: View by view.bindView(R.id.gradient_upper)
        private val gradientLower: View by view.bindView(R.id.gradient_lower)
        private val moreButton: Button by view.bindView(R.id.more_button)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            if (item !is HomeItem.ReadingHalf) {
                return
            }
            super.setup(item, itemUtil)

            contentView1.setOnClickListener(itemUtil.getOnClickListener(item, 0))
            contentView2.setOnClickListener(itemUtil.getOnClickListener(item, 1))

            // Each half gets half of the view width after four halfSpaceMargins. For example,
            // (1080 − 32) / 2 = 524 with halfSpaceMargin 8, with integer division dropping any odd
            // pixel.
            val cellWidth = itemUtil.getViewWidth(item).minus(halfSpaceMargin.times(4)).div(2)
            val viewWidthSize = itemUtil.getViewWidthSize(item)

            titleTextView1.text = item.title1
            titleTextView1.textSize = viewWidthSize.getTextSize(FontType.DEFAULT_TITLE)

            descriptionTextView1.text = item.text1
            descriptionTextView1.textSize = viewWidthSize.getTextSize(FontType.DEFAULT_DESCRIPTION)

            Picasso.get().load(item.icon1.hoboappResizedImageURL(ViewHolder.READING_ICON_SIZE)).into(imageView1)

            addBadges(badgesView1, item.badges1, item, itemUtil)
            addTags(tagsView1, cellWidth, item.tags1, item, itemUtil)

            titleTextView2.text = item.title2
            titleTextView2.textSize = viewWidthSize.getTextSize(FontType.DEFAULT_TITLE)
            descriptionTextView2.text = item.text2
            descriptionTextView2.textSize = viewWidthSize.getTextSize(FontType.DEFAULT_DESCRIPTION)

            Picasso.get().load(item.icon2.hoboappResizedImageURL(ViewHolder.READING_ICON_SIZE)).into(imageView2)

            addBadges(badgesView2, item.badges2, item, itemUtil)
            addTags(tagsView2, cellWidth, item.tags2, item, itemUtil)

            // The expand state is applied last, after both halves are filled.
            update(item, itemUtil)
        }

        override fun update(item: HomeItem, itemUtil: ItemUtil) {
            super.update(item, itemUtil)
            if (item !is HomeItem.ReadingHalf) {
                return
            }

            // true shows the gradient group and wires both gradient views and the more button to
            // listener 2.
            if (itemUtil.getBoolean(item, 0)) {
                gradientGroup.visibility = View.VISIBLE
                gradientUpper.setOnClickListener(itemUtil.getOnClickListener(item, 2))
                gradientLower.setOnClickListener(itemUtil.getOnClickListener(item, 2))
                moreButton.setOnClickListener(itemUtil.getOnClickListener(item, 2))
            } else {
                gradientGroup.visibility = View.GONE
            }
        }

        override fun cleanup() {
            super.cleanup()

            Picasso.get().cancelRequest(imageView1)
            Picasso.get().cancelRequest(imageView2)

            removeAllBadges(badgesView1)
            removeAllBadges(badgesView2)

            removeAllTags(tagsView1)
            removeAllTags(tagsView2)
        }
    }

    /**
     * Store cell that loads a single image into its image view.
     */
    class ViewHolderStore(context: Context, view: View) : ViewHolder(context, view) {

        private val imageView: ImageView by view.bindView(R.id.image_view)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            if (item !is HomeItem.Store) {
                return
            }
            super.setup(item, itemUtil)

            Picasso.get().load(item.icon).into(imageView)
        }

        override fun cleanup() {
            super.cleanup()
            Picasso.get().cancelRequest(imageView)
        }
    }

    /**
     * Shows a HomeItem.Live with its title, description, date, live image and avatar.
     */
    class ViewHolderDokonoko(context: Context, view: View) : ViewHolder(context, view) {

        private val titleTextView: TextView by view.bindView(R.id.title_text_view)
        private val textView: TextView by view.bindView(R.id.text_view)
        private val liveImageView: ImageView by view.bindView(R.id.live_image_view)
        private val avatarImageView: ImageView by view.bindView(R.id.avatar_image_view)
        private val dateTextView: TextView by view.bindView(R.id.date_text_view)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            // Accepts HomeItem.Live, the same class that ViewHolderSeisakuchu accepts. Which
            // holder is used is decided by the item's type raw value in onCreateViewHolder.
            if (item !is HomeItem.Live) {
                return
            }
            super.setup(item, itemUtil)

            val viewWidthSize = itemUtil.getViewWidthSize(item)

            titleTextView.text = item.title
            titleTextView.textSize = viewWidthSize.getTextSize(FontType.DEFAULT_TITLE)

            Picasso.get().load(item.liveImage).into(liveImageView)

            textView.text = item.text
            textView.textSize = viewWidthSize.getTextSize(FontType.DOKONOKO_DESCRIPTION)

            dateTextView.text = item.date
            dateTextView.textSize = viewWidthSize.getTextSize(FontType.LIVE_DATE)

            Picasso.get().load(item.avatar).into(avatarImageView)
        }

        override fun cleanup() {
            super.cleanup()

            Picasso.get().cancelRequest(liveImageView)
            Picasso.get().cancelRequest(avatarImageView)
        }
    }

    /**
     * Binds HomeItem.Live like ViewHolderDokonoko, minus the description text.
     */
    class ViewHolderSeisakuchu(context: Context, view: View) : ViewHolder(context, view) {

        private val titleTextView: TextView by view.bindView(R.id.title_text_view)
        private val liveImageView: ImageView by view.bindView(R.id.live_image_view)
        private val avatarImageView: ImageView by view.bindView(R.id.avatar_image_view)
        private val dateTextView: TextView by view.bindView(R.id.date_text_view)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            if (item !is HomeItem.Live) {
                return
            }
            super.setup(item, itemUtil)

            val viewWidthSize = itemUtil.getViewWidthSize(item)

            titleTextView.text = item.title
            titleTextView.textSize = viewWidthSize.getTextSize(FontType.DEFAULT_TITLE)

            Picasso.get().load(item.liveImage).into(liveImageView)

            dateTextView.text = item.date
            dateTextView.textSize = viewWidthSize.getTextSize(FontType.LIVE_DATE)

            Picasso.get().load(item.avatar).into(avatarImageView)
        }

        override fun cleanup() {
            super.cleanup()

            Picasso.get().cancelRequest(liveImageView)
            Picasso.get().cancelRequest(avatarImageView)
        }
    }

    /**
     * Two tappable images on listener indices 0 and 1, each with an optional overlay image that is
     * shown only when its URL is non-null.
     */
    class ViewHolderRegular(context: Context, view: View) : ViewHolder(context, view) {

        private val imageView1: ImageView by view.bindView(R.id.image_view1)
        private val imageView2: ImageView by view.bindView(R.id.image_view2)
        private val liveImageView1: ImageView by view.bindView(R.id.live_image_view1)
        private val liveImageView2: ImageView by view.bindView(R.id.live_image_view2)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            if (item !is HomeItem.Regular) {
                return
            }
            super.setup(item, itemUtil)

            imageView1.setOnClickListener(itemUtil.getOnClickListener(item, 0))
            imageView2.setOnClickListener(itemUtil.getOnClickListener(item, 1))

            Picasso.get().load(item.icon1).into(imageView1)
            Picasso.get().load(item.icon2).into(imageView2)

            // Visibility is set on every bind, so a recycled holder hides an overlay left over
            // from its previous item.
            item.liveImage1?.let {
                Picasso.get().load(it).into(liveImageView1)
                liveImageView1.visibility = View.VISIBLE
            } ?: kotlin.run{
                liveImageView1.visibility = View.GONE
            }

            item.liveImage2?.let {
                Picasso.get().load(it).into(liveImageView2)
                liveImageView2.visibility = View.VISIBLE
            } ?: kotlin.run{
                liveImageView2.visibility = View.GONE
            }
        }

        override fun cleanup() {
            super.cleanup()
            Picasso.get().cancelRequest(imageView1)
            Picasso.get().cancelRequest(imageView2)
            Picasso.get().cancelRequest(liveImageView1)
            Picasso.get().cancelRequest(liveImageView2)
        }
    }

    /**
     * Three image-and-title tiles. Listener indices 0 to 2 follow the tile order, and all three
     * titles use KONETA_TITLE sizes.
     */
    class ViewHolderKoneta(context: Context, view: View) : ViewHolder(context, view) {

        private val imageView1: ImageView by view.bindView(R.id.image_view1)
        private val imageView2: ImageView by view.bindView(R.id.image_view2)
        private val imageView3: ImageView by view.bindView(R.id.image_view3)
        private val titleView1: TextView by view.bindView(R.id.title_text_view1)
        private val titleView2: TextView by view.bindView(R.id.title_text_view2)
        private val titleView3: TextView by view.bindView(R.id.title_text_view3)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            if (item !is HomeItem.Koneta) {
                return
            }
            super.setup(item, itemUtil)

            imageView1.setOnClickListener(itemUtil.getOnClickListener(item, 0))
            imageView2.setOnClickListener(itemUtil.getOnClickListener(item, 1))
            imageView3.setOnClickListener(itemUtil.getOnClickListener(item, 2))

            val viewWidthSize = itemUtil.getViewWidthSize(item)

            titleView1.text = item.title1
            titleView1.textSize = viewWidthSize.getTextSize(FontType.KONETA_TITLE)
            titleView2.text = item.title2
            titleView2.textSize = viewWidthSize.getTextSize(FontType.KONETA_TITLE)
            titleView3.text = item.title3
            titleView3.textSize = viewWidthSize.getTextSize(FontType.KONETA_TITLE)

            Picasso.get().load(item.icon1).into(imageView1)
            Picasso.get().load(item.icon2).into(imageView2)
            Picasso.get().load(item.icon3).into(imageView3)
        }
    }

    /**
     * Five buttons wired to listener indices 0 to 4, in the order facebook, twitter, line,
     * instagram, email.
     */
    class ViewHolderFollowMe(context: Context, view: View) : ViewHolder(context, view) {

        private val facebookButton: Button by view.bindView(R.id.facebook_button)
        private val twitterButton: Button by view.bindView(R.id.twitter_button)
        private val lineButton: Button by view.bindView(R.id.line_button)
        private val instagramButton: Button by view.bindView(R.id.instagram_button)
        private val emailButton: Button by view.bindView(R.id.email_button)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            if (item !is HomeItem.FollowMe) {
                return
            }
            super.setup(item, itemUtil)

            facebookButton.setOnClickListener(itemUtil.getOnClickListener(item, 0))
            twitterButton.setOnClickListener(itemUtil.getOnClickListener(item, 1))
            lineButton.setOnClickListener(itemUtil.getOnClickListener(item, 2))
            instagramButton.setOnClickListener(itemUtil.getOnClickListener(item, 3))
            emailButton.setOnClickListener(itemUtil.getOnClickListener(item, 4))
        }
    }

    /**
     * Footer cell that sets only its title text.
     */
    class ViewHolderFooter(context: Context, view: View) : ViewHolder(context, view) {

        private val titleTextView: TextView by view.bindView(R.id.title_text_view)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            if (item !is HomeItem.Footer) {
                return
            }
            super.setup(item, itemUtil)

            titleTextView.text = item.title
        }
    }

    class ViewHolderFooterSmall(context: Context, view: View) : ViewHolder(context, view) {

        private val titleTextView: TextView by view.bindView(R.id.title_text_view)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            if (item !is HomeItem.FooterSmall) {
                return
            }
            super.setup(item, itemUtil)

            titleTextView.text = item.title
        }
    }

    /**
     * Two tappable images on listener indices 0 and 1, each loaded by Picasso.
     */
    class ViewHolderLink(context: Context, view: View) : ViewHolder(context, view) {

        private val imageView1: ImageView by view.bindView(R.id.image_view1)
        private val imageView2: ImageView by view.bindView(R.id.image_view2)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            if (item !is HomeItem.Link) {
                return
            }
            super.setup(item, itemUtil)

            imageView1.setOnClickListener(itemUtil.getOnClickListener(item, 0))
            imageView2.setOnClickListener(itemUtil.getOnClickListener(item, 1))

            Picasso.get().load(item.icon1).into(imageView1)
            Picasso.get().load(item.icon2).into(imageView2)
        }

        override fun cleanup() {
            super.cleanup()

            Picasso.get().cancelRequest(imageView1)
            Picasso.get().cancelRequest(imageView2)
        }
    }

    /**
     * No fields or overrides, so the separator layout is shown exactly as inflated.
     */
    class ViewHolderSeparator(context: Context, view: View) : ViewHolder(context, view) {

    }

    class ViewHolderRowSeparator(context: Context, view: View) : ViewHolder(context, view) {

    }

    /**
     * Title with an optional icon. A null icon hides the image view, so no stale image from an
     * earlier item shows.
     */
    class ViewHolderReadingHeader(context: Context, view: View) : ViewHolder(context, view) {

        private val textView: TextView by view.bindView(R.id.text_view)
        private val imageView: ImageView by view.bindView(R.id.image_view)

        override fun setup(item: HomeItem, itemUtil: ItemUtil) {
            if (item !is HomeItem.ReadingHeader) {
                return
            }
            super.setup(item, itemUtil)

            textView.text = item.title
            item.icon?.let {
                Picasso.get().load(it).into(imageView)
                imageView.visibility = View.VISIBLE
            } ?: kotlin.run {
                imageView.visibility = View.GONE
            }
        }

        override fun cleanup() {
            super.cleanup()

            Picasso.get().cancelRequest(imageView)
        }

    }

    /**
     * Inflates one badge view for a given BadgeType and fills its text and colours from the Badge.
     * view stays null for UNKNOWN; addBadges only constructs this with one of the four known
     * types.
     */
    class BadgeViewHolder(val context: Context, parent: LinearLayout, private val type: BadgeType, private val badge: HomeItem.Badge) {

        private var textView: TextView? = null
        var view: View? = null

        init {
            loadView(parent)
        }

        private fun loadView(parent: LinearLayout) {
            val id: Int = when(type) {
                BadgeType.SQ -> R.layout.view_home_badge_sq
                BadgeType.TL -> R.layout.view_home_badge_tl
                BadgeType.BR -> R.layout.view_home_badge_br
                BadgeType.TL_BR -> R.layout.view_home_badge_tl_br
                else -> {
                    return
                }
            }
            // Inflating against parent with attachToRoot false gives the view layout params that
            // fit the parent without adding it to the parent; addBadges adds it afterwards.
            val view: View? = LayoutInflater.from(context).inflate(id, parent, false)
            view?.let { inflated ->
                this.view = inflated

                textView = inflated.findViewById(R.id.badge_text_view)
                textView?.let {
                    it.text = badge.name
                    // The text colour comes from the badge through overrideTextColor, and the fill
                    // colour is applied to the text view's background drawable through
                    // overrideColor.
                    it.overrideTextColor(badge.textColor)

                    it.background.overrideColor(badge.fillColor)
                }
            }
        }
    }

    /**
     * Inflates one tag chip with an icon and a name, and estimates the chip's width before layout
     * so addTags can wrap rows.
     */
    class TagViewHolder(val context: Context, private val tag: HomeItem.Tag) {

        var view: View? = null
        private var startImageView: ImageView? = null
        private var titleTextView: TextView? = null

        init {
            loadView()
        }

        private fun loadView() {
            // Inflated with no parent, so no layout params are generated; addTags assigns
            // wrap-content params itself.
            val rootView: View? = LayoutInflater.from(context).inflate(R.layout.view_home_tag, null, false)
            rootView?.let { rv ->
                view = rv

                startImageView = rv.findViewById(R.id.start_image_view)
                titleTextView = rv.findViewById(R.id.title_text_view)

                startImageView?.let {
                    // The placeholder drawable is shown in the icon view while Picasso loads the
                    // tag icon.
                    Picasso.get().load(tag.icon).placeholder(R.drawable.home_tag_empty).into(it)
                }

                titleTextView?.let {
                    it.text = tag.name
                }
            }
        }

        /**
         * Cancels any pending icon load into this chip.
         */
        fun cleanup() {
            startImageView?.let {
                Picasso.get().cancelRequest(it)
            }
        }

        /**
         * Computed from text metrics because the chip has not been measured or laid out yet. A
         * fresh Paint copies the title's text size and letter spacing, and 23 dp is added to the
         * measured text. For example, text measuring 60 px at density 3 gives 60 + 69 = 129 px.
         * Returns 0 when no title view was found.
         */
        val width: Int
            get() {
                if (titleTextView == null) {
                    return 0
                }

                val paint = Paint()
                paint.textSize = titleTextView!!.textSize
                paint.letterSpacing = titleTextView!!.letterSpacing

                val measuredWidth: Float = paint.measureText(titleTextView!!.text.toString())
                return (measuredWidth + 23 * context.resources.displayMetrics.density).toInt()
            }

    }

    /**
     * Every adapter callback reads items by position. Replacing the list does not notify
     * RecyclerView, so the caller must issue the notify calls.
     */
    internal var items: List<HomeItem> = listOf()

    fun getItems(): List<HomeItem> {
        return items
    }

    fun setItems(data: List<HomeItem>) {
        this.items = data
    }

    /**
     * Maps each type raw value to its layout and holder class. Every value that getItemViewType
     * can return must appear here, or error throws IllegalStateException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewHolder: ViewHolder
        if (viewType == HomeItem.Type.HEADER.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_header_cell, parent, false)
            viewHolder = ViewHolderHeader(context, view)
        } else if (viewType == HomeItem.Type.BANNER.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_banner_cell, parent, false)
            viewHolder = ViewHolderBanner(context, view)
        } else if (viewType == HomeItem.Type.DARLING.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_darling_cell, parent, false)
            viewHolder = ViewHolderDarling(context, view)
        } else if (viewType == HomeItem.Type.READING_HEADING.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_reading_heading_cell, parent, false)
            viewHolder = ViewHolderReadingHeading(context, view)
        } else if (viewType == HomeItem.Type.READING_LARGE.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_reading_large_cell, parent, false)
            viewHolder = ViewHolderReadingLarge(context, view)
        } else if (viewType == HomeItem.Type.READING_SMALL.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_reading_small_cell, parent, false)
            viewHolder = ViewHolderReadingSmall(context, view)
        } else if (viewType == HomeItem.Type.READING_HALF.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_reading_half_cell, parent, false)
            viewHolder = ViewHolderReadingHalf(context, view)
        } else if (viewType == HomeItem.Type.STORE.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_store_cell, parent, false)
            viewHolder = ViewHolderStore(context, view)
        } else if (viewType == HomeItem.Type.DOKONOKO.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_dokonoko_cell, parent, false)
            viewHolder = ViewHolderDokonoko(context, view)
        } else if (viewType == HomeItem.Type.SEISAKUCHU.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_seisakuchu_cell, parent, false)
            viewHolder = ViewHolderSeisakuchu(context, view)
        } else if (viewType == HomeItem.Type.REGULAR.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_regular_cell, parent, false)
            viewHolder = ViewHolderRegular(context, view)
        } else if (viewType == HomeItem.Type.KONETA.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_koneta_cell, parent, false)
            viewHolder = ViewHolderKoneta(context, view)
        } else if (viewType == HomeItem.Type.FOLLOW_ME.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_follow_me_cell, parent, false)
            viewHolder = ViewHolderFollowMe(context, view)
        } else if (viewType == HomeItem.Type.FOOTER.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_footer_cell, parent, false)
            viewHolder = ViewHolderFooter(context, view)
        } else if (viewType == HomeItem.Type.FOOTER_SMALL.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_footer_small_cell, parent, false)
            viewHolder = ViewHolderFooterSmall(context, view)
        } else if (viewType == HomeItem.Type.LINK.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_link_cell, parent, false)
            viewHolder = ViewHolderLink(context, view)
        } else if (viewType == HomeItem.Type.SEPARATOR.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_separator_dotted_cell, parent, false)
            viewHolder = ViewHolderSeparator(context, view)
        } else if (viewType == HomeItem.Type.ROW_SEPARATOR.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_row_separator_cell, parent, false)
            viewHolder = ViewHolderRowSeparator(context, view)
        } else if (viewType == HomeItem.Type.READING_HEADER.rawValue) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_home_reading_header_cell, parent, false)
            viewHolder = ViewHolderReadingHeader(context, view)
        } else {
            error("Unknown Home Content Type")
        }

        // The click listener is attached once per created holder, not on every bind.
        viewHolder.onClick(itemClickListener)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Full bind: setup fills all views from the item at this position.
        holder.setup(items[position], itemUtil)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Any non-empty payload, whatever it contains, takes the lighter update path, which
        // rebuilds no images, badges or tags.
        if (payloads.isNotEmpty()) {
            holder.update(items[position], itemUtil)
        } else {
            // An empty payload list means a full rebind, so this falls through to the two-argument
            // overload.
            onBindViewHolder(holder, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The raw value doubles as the RecyclerView view type, so it must match a branch in
        // onCreateViewHolder.
        return items[position].type.rawValue
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        // cleanup runs after the base call when the holder goes back to the pool. It cancels image
        // loads and empties the badge and tag rows so the next setup can append afresh.
        holder.cleanup()
    }
}
