/*
 * Backs a RecyclerView of recommended items, where each row shows one item with image and text,
 * text and image, or text only, or two half-width items side by side. getItemViewType packs the
 * row type and the raw types of its one or two items into a single view-type int.
 * onCreateViewHolder unpacks that int to choose the layouts, nesting HalfViewHolder instances
 * inside a half-and-half row. onBindViewHolder hands each row and the shared RecommendedItemUtil
 * to the holder's setup. onViewRecycled calls the holder's cleanup to undo setup and then flags
 * the holder as reused.
 */
package jp.co.dorrivex.hobonichiapp.recommended

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.bindView
import jp.co.dorrivex.hobonichiapp.normalizedDate
import jp.co.dorrivex.hobonichiapp.onClick
import jp.co.dorrivex.hobonichiapp.commonui.AutoEllipsizeTextView

/**
 * The view type is the only way onCreateViewHolder learns which half layouts to build, so the
 * packing in getItemViewType and the unpacking in onCreateViewHolder must use the same masks and
 * shifts.
 */
class RecommendedRecyclerAdapter : RecyclerView.Adapter<RecommendedRecyclerAdapter.ViewHolder> {

    /**
     * Each mask selects one 4-bit slice of the view type, so every raw type value has to lie in
     * 0..15 or it spills into the next slice.
     */
    companion object {
        const val MainTypeMask = 0xf
        const val SubType1Mask = 0xf0
        const val SubType2Mask = 0xf00
    }

    /**
     * Read by position in getItemCount, getItemViewType and onBindViewHolder; assigning a new list
     * here sends RecyclerView no change notification.
     */
    var items: List<RecommendedCellItem> = listOf()

    private val itemClickListener: (View, Int, Int) -> Unit
    private val context: Context
    /**
     * Shared by every holder at bind time to pick text sizes and, for half rows, click listeners.
     */
    private val itemUtil: ViewHolder.RecommendedItemUtil

    constructor(context: Context, itemUtil: ViewHolder.RecommendedItemUtil, itemClickListener: (View, Int, Int) -> Unit) {
        this.context = context
        this.itemUtil = itemUtil
        this.itemClickListener = itemClickListener
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Only the low four bits choose the row layout; the higher bits matter only for HALF_HALF. Any
     * other low value throws, so every type that getItemViewType can return must match one of
     * these four branches.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val ret =
            when (viewType and MainTypeMask) {
                RecommendedCellItem.Type.IMAGE_TEXT.rawValue -> {
                    // Image and text
                    val view =
                        LayoutInflater
                            .from(context)
                            .inflate(
                                R.layout.view_recommended_image_text_cell,
                                parent,
                                false,
                            )
                    RecommendedViewHolderImageText(context, view)
                }
                RecommendedCellItem.Type.TEXT_IMAGE.rawValue -> {
                    // Text and image
                    val view =
                        LayoutInflater
                            .from(context)
                            .inflate(
                                R.layout.view_recommended_text_image_cell,
                                parent,
                                false,
                            )
                    RecommendedViewHolderTextImage(context, view)
                }
                RecommendedCellItem.Type.TEXT.rawValue -> {
                    // Text only
                    val view =
                        LayoutInflater
                            .from(context)
                            .inflate(
                                R.layout.view_recommended_text_cell,
                                parent,
                                false,
                            )
                    RecommendedViewHolderText(context, view)
                }
                // The outer layout holds two frames, and each half gets its own inflated layout
                // chosen from its slice of the view type.
                RecommendedCellItem.Type.HALF_HALF.rawValue -> {
                    // 1/2 + 1/2
                    val inflateFun =
                        { rawType: Int, inflater: LayoutInflater ->
                            var ret: HalfViewHolder? = null

                            if (rawType == RecommendedItem.Type.HALF_IMAGE_TEXT.rawValue) {
                                val view = inflater.inflate(
                                    R.layout.view_recommended_image_text_half_cell, parent, false)

                                ret = RecommendedHalfViewHolderImageText(context, view)
                            } else if (rawType == RecommendedItem.Type.HALF_TEXT.rawValue) {
                                val view = inflater.inflate(
                                    R.layout.view_recommended_text_half_cell, parent, false)

                                ret = RecommendedHalfViewHolderText(context, view)
                            }
                            ret
                        }

                    val inflater = LayoutInflater.from(context)
                    val view = inflater.inflate(R.layout.view_recommended_half_half_cell, parent, false)
                    // Example with raw values 3 for the row, 1 for item1 and 2 for item2: the view
                    // type is 0x213, so this slice gives (0x213 and 0xf0) shr 4 = 1 and the next
                    // one gives (0x213 and 0xf00) shr 8 = 2.
                    val subViewHolder1: HalfViewHolder? =
                        inflateFun.invoke((viewType and SubType1Mask) shr 4, inflater)
                    val subViewHolder2: HalfViewHolder? =
                        inflateFun.invoke((viewType and SubType2Mask) shr 8, inflater)
                    RecommendedViewHolderHalfHalf(context, view, subViewHolder1, subViewHolder2)
                }
                else -> throw IllegalStateException("Unknown Recommended Type")
            }

        // The listener is attached once per holder at creation, not on each bind.
        ret.onClick(itemClickListener)

        return ret
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position must be a valid index into the current items list.
        val cellItem = items[position]
        holder.setup(cellItem, itemUtil)
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]

        // The cell type and the sub item types are packed into one view type
        return when {
            // These two row types carry just their own type, so every such row of one kind shares
            // one view type whatever its item's type is.
            item.type == RecommendedCellItem.Type.IMAGE_TEXT.rawValue ||
            item.type == RecommendedCellItem.Type.TEXT_IMAGE.rawValue -> item.type
            else -> {
                // Shifting item1's type into bits 4..7 and item2's into bits 8..11 keeps holders
                // with different half layouts in separate recycle pools. When item2 is null, bits
                // 8..11 stay zero.
                var ret = item.type or (item.item1.type shl 4)
                item.item2?.let { ret = ret or (it.type shl 8) }
                ret
            }
        }
    }

    /**
     * cleanup runs before the flag is set, so every later setup on this holder passes isRecycled =
     * true.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)

        holder.cleanup()
        holder.isRecycled = true
    }

    /**
     * Holds the shared context, the recycled flag and the badge and text-size helpers; subclasses
     * override setup and cleanup as a pair.
     */
    open class ViewHolder : RecyclerView.ViewHolder {

        companion object {
            /**
             * Font sizes returned by the matching ViewWidthSize constants.
             */
            const val TEXT_SIZE_NORMAL = 14f
            const val TEXT_SIZE_LARGE = 15f
            const val TEXT_SIZE_MAX = 17f

            /**
             * Shows the "recent" string, enabled, when the publish date is at most 90 days before
             * today. Otherwise it shows the text before the first dash of publishDate, disabled.
             */
            fun setBadgeState(item: RecommendedItem, badgeView: TextView) {
                // publishDate must follow yyyy-MM-dd; this parse runs before the year fallback
                // below, so the date must parse for either branch to be reached.
                val recommendDate = SimpleDateFormat("yyyy-MM-dd").parse(item.publishDate).normalizedDate()
                // 86400000 is the number of milliseconds in a day. Example: a gap of 7776000000 ms
                // gives 90, which still counts as recent, while 91 days does not.
                val daysSincePublished = (Date().normalizedDate().time - recommendDate.time) / 86400000
                // Items published within the last 90 days are marked as recent
                if (daysSincePublished <= 90) {
                    badgeView.setText(R.string.recommended_recent)
                    badgeView.isEnabled = true
                } else {
                    // For "2019-05-10" this shows "2019"; a string with no dash would show
                    // "Unknown".
                    val year = item.publishDate.substringBefore("-", "Unknown")
                    badgeView.text = year
                    badgeView.isEnabled = false
                }
            }
        }

        /**
         * Maps a width class, chosen by RecommendedItemUtil, to title and description font sizes;
         * every constant returns the same size for both.
         */
        enum class ViewWidthSize {
            /**
             * Returns -1f for both sizes, and that value is passed unchanged to the text views.
             */
            UNKNOWN {
                override val descriptionTextSize: Float
                    get() = -1f

                override val titleTextSize: Float
                    get() = -1f
            },

            NORMAL {
                override val descriptionTextSize: Float
                    get() = TEXT_SIZE_NORMAL

                override val titleTextSize: Float
                    get() = TEXT_SIZE_NORMAL
            },

            LARGE {
                override val descriptionTextSize: Float
                    get() = TEXT_SIZE_LARGE

                override val titleTextSize: Float
                    get() = TEXT_SIZE_LARGE
            },

            MAX {
                override val descriptionTextSize: Float
                    get() = TEXT_SIZE_MAX

                override val titleTextSize: Float
                    get() = TEXT_SIZE_MAX
            };

            abstract val titleTextSize: Float
            abstract val descriptionTextSize: Float
        }

        /**
         * Supplied by the owner of the adapter and queried each time a row binds.
         */
        interface RecommendedItemUtil {
            fun getViewWidth(cellItem: RecommendedCellItem): Int

            fun getViewWidthSize(cellItem: RecommendedCellItem): ViewWidthSize

            /**
             * Returns null unless overridden, and the half-and-half row then sets null listeners
             * on both frames.
             */
            fun getOnClickListener(cellItem: RecommendedCellItem, index: Int): View.OnClickListener? = null
        }

        /**
         * Starts false, becomes true at the first recycle and is never reset here; setup passes it
         * on to AutoEllipsizeTextView.setOriginalText.
         */
        var isRecycled: Boolean = false

        protected val context: Context

        constructor(context: Context, view: View) : super(view) {
            this.context = context
        }

        open fun setup(cellItem: RecommendedCellItem, itemUtil: RecommendedItemUtil) {
        }

        open fun cleanup() {
        }
    }

    /**
     * Binds the first item of a row to an image, a title, an auto-ellipsized description and a
     * date badge.
     */
    class RecommendedViewHolderImageText : ViewHolder {
        /**
         * Each view is looked up through a Lazy from bindView and reached through the getter that
         * follows it.
         */
        private val imageViewDelegate: Lazy<ImageView>
        private val imageView get() : ImageView = imageViewDelegate.value

        private val titleTextViewDelegate: Lazy<TextView>
        private val titleTextView get() : TextView = titleTextViewDelegate.value

        private val descriptionTextViewDelegate: Lazy<AutoEllipsizeTextView>
        private val descriptionTextView get() : AutoEllipsizeTextView = descriptionTextViewDelegate.value

        private val badgeViewDelegate: Lazy<TextView>
        private val badgeView get() : TextView = badgeViewDelegate.value

        constructor(context: Context, view: View) : super(context, view) {
            imageViewDelegate = view.bindView<ImageView>(R.id.image_view)
            titleTextViewDelegate = view.bindView<TextView>(R.id.title_text_view)
            descriptionTextViewDelegate = view.bindView<AutoEllipsizeTextView>(R.id.description_text_view)
            badgeViewDelegate = view.bindView<TextView>(R.id.badge_text_view)
        }

        override fun setup(cellItem: RecommendedCellItem, itemUtil: RecommendedItemUtil) {
            super.setup(cellItem, itemUtil)

            // Full-width rows use only item1, and item2 is ignored.
            val item = cellItem.item1

            val viewWidthSize = itemUtil.getViewWidthSize(cellItem)

            titleTextView.text = item.title
            titleTextView.setTextSize(viewWidthSize.titleTextSize)

            // The recycled flag goes along with the text and size so the view knows whether it is
            // showing text again after a recycle.
            descriptionTextView.setOriginalText(item.description, viewWidthSize.descriptionTextSize, isRecycled)

            // Starts an asynchronous load of imageUrl into the image view, which cleanup cancels.
            Picasso
                .get()
                .load(item.imageUrl)
                .into(imageView)

            setBadgeState(item, badgeView)
        }

        override fun cleanup() {
            super.cleanup()

            // Cancelling stops an image that is still loading from landing in this view after it
            // has been rebound to another item.
            Picasso.get().cancelRequest(imageView)
        }
    }

    /**
     * Binds the same fields in the same order as the image-and-text holder, only from the
     * text-then-image layout.
     */
    class RecommendedViewHolderTextImage : ViewHolder {
        private val imageViewDelegate: Lazy<ImageView>
        private val imageView get() : ImageView = imageViewDelegate.value

        private val titleTextViewDelegate: Lazy<TextView>
        private val titleTextView get() : TextView = titleTextViewDelegate.value

        private val descriptionTextViewDelegate: Lazy<AutoEllipsizeTextView>
        private val descriptionTextView get() : AutoEllipsizeTextView = descriptionTextViewDelegate.value

        private val badgeViewDelegate: Lazy<TextView>
        private val badgeView get() : TextView = badgeViewDelegate.value

        constructor(context: Context, view: View) : super(context, view) {
            imageViewDelegate = view.bindView<ImageView>(R.id.image_view)
            titleTextViewDelegate = view.bindView<TextView>(R.id.title_text_view)
            descriptionTextViewDelegate = view.bindView<AutoEllipsizeTextView>(R.id.description_text_view)
            badgeViewDelegate = view.bindView<TextView>(R.id.badge_text_view)
        }

        override fun setup(cellItem: RecommendedCellItem, itemUtil: RecommendedItemUtil) {
            super.setup(cellItem, itemUtil)

            val item = cellItem.item1

            val viewWidthSize = itemUtil.getViewWidthSize(cellItem)

            titleTextView.text = item.title
            titleTextView.setTextSize(viewWidthSize.titleTextSize)

            descriptionTextView.setOriginalText(item.description, viewWidthSize.descriptionTextSize, isRecycled)

            Picasso
                .get()
                .load(item.imageUrl)
                .into(imageView)

            setBadgeState(item, badgeView)
        }

        override fun cleanup() {
            super.cleanup()

            Picasso.get().cancelRequest(imageView)
        }
    }

    /**
     * Has no image, so cleanup has no pending load to cancel.
     */
    class RecommendedViewHolderText : ViewHolder {
        private val titleTextViewDelegate: Lazy<TextView>
        private val titleTextView get() : TextView = titleTextViewDelegate.value

        private val descriptionTextViewDelegate: Lazy<AutoEllipsizeTextView>
        private val descriptionTextView get() : AutoEllipsizeTextView = descriptionTextViewDelegate.value

        private val badgeViewDelegate: Lazy<TextView>
        private val badgeView get() : TextView = badgeViewDelegate.value

        constructor(context: Context, view: View) : super(context, view) {
            titleTextViewDelegate = view.bindView<TextView>(R.id.title_text_view)
            descriptionTextViewDelegate = view.bindView<AutoEllipsizeTextView>(R.id.description_text_view)
            badgeViewDelegate = view.bindView<TextView>(R.id.badge_text_view)
        }

        override fun setup(cellItem: RecommendedCellItem, itemUtil: RecommendedItemUtil) {
            super.setup(cellItem, itemUtil)

            val item = cellItem.item1
            
            val viewWidthSize = itemUtil.getViewWidthSize(cellItem)

            titleTextView.text = item.title
            titleTextView.setTextSize(viewWidthSize.titleTextSize)

            descriptionTextView.setOriginalText(item.description, viewWidthSize.descriptionTextSize, isRecycled)

            setBadgeState(item, badgeView)
        }

        override fun cleanup() {
            super.cleanup()
        }
    }

    /**
     * Wraps two optional half holders that were created once with the row and places their views
     * into the left and right frames on each bind.
     */
    class RecommendedViewHolderHalfHalf : ViewHolder {
        private val leftCellDelegate: Lazy<FrameLayout>
        private val leftCell get() : FrameLayout = leftCellDelegate.value

        private val rightCellDelegate: Lazy<FrameLayout>
        private val rightCell get() : FrameLayout = rightCellDelegate.value

        /**
         * Null when that half's slice of the view type matched no half layout.
         */
        private val halfViewHolder1: HalfViewHolder?
        private val halfViewHolder2: HalfViewHolder?

        constructor(context: Context, view: View, halfViewHolder1: HalfViewHolder?, halfViewHolder2: HalfViewHolder?) : super(context, view) {
            this.halfViewHolder1 = halfViewHolder1
            this.halfViewHolder2 = halfViewHolder2
            leftCellDelegate = view.bindView<FrameLayout>(R.id.left_cell_view)
            rightCellDelegate = view.bindView<FrameLayout>(R.id.right_cell_view)
        }

        override fun setup(cellItem: RecommendedCellItem, itemUtil: RecommendedItemUtil) {
            super.setup(cellItem, itemUtil)

            // Puts the half's view into the frame so it fills it; it does nothing if either the
            // frame or the holder is null.
            val attachCell =
                { frame: FrameLayout?, holder: HalfViewHolder? ->
                    frame?.let { cell ->
                        holder?.let {
                            cell.addView(
                                    it.view,
                                    FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.MATCH_PARENT,
                                            FrameLayout.LayoutParams.MATCH_PARENT))
                        }
                    }
                }

            val viewWidthSize = itemUtil.getViewWidthSize(cellItem)

            halfViewHolder1?.let { halfHolder ->
                attachCell(leftCell, halfHolder)
                // The half binds with the same width class as the whole row and always with item1.
                halfHolder.setup(isRecycled, viewWidthSize, cellItem.item1)
            }

            halfViewHolder2?.also { halfHolder ->
                attachCell(rightCell, halfHolder)
                // A second half holder requires item2 to be non-null, or this throws.
                halfHolder.setup(isRecycled, viewWidthSize, cellItem.item2!!)
            }

            // Index 0 goes to the left frame and 1 to the right, and the listeners are replaced on
            // each bind.
            leftCell.setOnClickListener(itemUtil.getOnClickListener(cellItem, 0))
            rightCell.setOnClickListener(itemUtil.getOnClickListener(cellItem, 1))
        }

        override fun cleanup() {
            super.cleanup()

            // Detaching the half views here lets the next setup add them again, since Android
            // rejects adding a view that already has a parent.
            leftCell.removeAllViews()
            rightCell.removeAllViews()

            halfViewHolder1?.cleanup()
            halfViewHolder2?.cleanup()
        }
    }

    /**
     * Not a RecyclerView holder itself; it lives only inside RecommendedViewHolderHalfHalf, which
     * drives its setup and cleanup.
     */
    open class HalfViewHolder {
        protected val context: Context

        val view: View

        constructor(context: Context, view: View) {
            this.context = context
            this.view = view
        }

        open fun setup(isRecycled: Boolean, viewWidthSize: ViewHolder.ViewWidthSize, item: RecommendedItem) {
        }

        open fun cleanup() {
        }
    }

    /**
     * Half-width image card with a title and a badge but no description, so it ignores isRecycled.
     */
    class RecommendedHalfViewHolderImageText : HalfViewHolder {
        private val imageViewDelegate: Lazy<ImageView>
        private val imageView get() : ImageView = imageViewDelegate.value

        private val titleTextViewDelegate: Lazy<TextView>
        private val titleTextView get() : TextView = titleTextViewDelegate.value

        private val badgeViewDelegate: Lazy<TextView>
        private val badgeView get() : TextView = badgeViewDelegate.value

        constructor(context: Context, view: View) : super(context, view) {
            imageViewDelegate = view.bindView<ImageView>(R.id.image_view)
            titleTextViewDelegate = view.bindView<TextView>(R.id.title_text_view)
            badgeViewDelegate = view.bindView<TextView>(R.id.badge_text_view)
        }

        override fun setup(isRecycled: Boolean, viewWidthSize: ViewHolder.ViewWidthSize, item: RecommendedItem) {
            super.setup(isRecycled, viewWidthSize, item)

            titleTextView.text = item.title
            titleTextView.setTextSize(viewWidthSize.titleTextSize)

            Picasso
                .get()
                .load(item.imageUrl)
                .into(imageView)

            ViewHolder.setBadgeState(item, badgeView)
        }

        override fun cleanup() {
            super.cleanup()

            // Same reason as the full-width holders: a late image must not appear in a reused
            // cell.
            Picasso.get().cancelRequest(imageView)
        }
    }

    /**
     * Half-width text card with a title, a description and a badge.
     */
    class RecommendedHalfViewHolderText : HalfViewHolder {
        private val titleTextViewDelegate: Lazy<TextView>
        private val titleTextView get() : TextView = titleTextViewDelegate.value

        private val descriptionTextViewDelegate: Lazy<AutoEllipsizeTextView>
        private val descriptionTextView get() : AutoEllipsizeTextView = descriptionTextViewDelegate.value

        private val badgeViewDelegate: Lazy<TextView>
        private val badgeView get() : TextView = badgeViewDelegate.value

        constructor(context: Context, view: View) : super(context, view) {
            titleTextViewDelegate = view.bindView<TextView>(R.id.title_text_view)
            descriptionTextViewDelegate = view.bindView<AutoEllipsizeTextView>(R.id.description_text_view)
            badgeViewDelegate = view.bindView<TextView>(R.id.badge_text_view)
        }

        override fun setup(isRecycled: Boolean, viewWidthSize: ViewHolder.ViewWidthSize, item: RecommendedItem) {
            super.setup(isRecycled, viewWidthSize, item)

            titleTextView.text = item.title
            titleTextView.setTextSize(viewWidthSize.titleTextSize)

            // The recycled flag comes from the parent row holder, because a half holder has no
            // flag of its own.
            descriptionTextView.setOriginalText(item.description, viewWidthSize.descriptionTextSize, isRecycled)

            ViewHolder.setBadgeState(item, badgeView)
        }

        override fun cleanup() {
            super.cleanup()
        }
    }
}
