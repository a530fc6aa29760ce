/*
 * Turns a list of FavoritesListCellItem rows into RecyclerView cells, each showing one or two
 * bookmarks side by side. Every position inflates the same layout into a FavoritesViewHolderType1.
 * On bind, the row item and the injected FavoritesListCellItemUtil go to the holder's setup. The
 * util supplies the row width and size class, the per-half click listeners, the activity used for
 * popup menus and resources, and the edit and delete callbacks. When a holder is recycled, its
 * pending Picasso loads are cancelled so a request for the old row does not finish into the reused
 * views.
 */
package jp.co.dorrivex.hobonichiapp.favorites

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.bindView
import jp.co.dorrivex.hobonichiapp.database.BookmarkItem
import jp.co.dorrivex.hobonichiapp.hoboappResizedImageURL
import jp.co.dorrivex.hobonichiapp.onClick

/**
 * itemClickListener is attached once to every created holder through the onClick extension, which
 * defines what its three parameters carry.
 */
class FavoritesListRecyclerAdapter(private val context: Context,
                                   var items: List<FavoritesListCellItem>,
                                   private val itemUtil: ViewHolder.FavoritesListCellItemUtil,
                                   private val itemClickListener: (View, Int, Int) -> Unit)
    : RecyclerView.Adapter<FavoritesListRecyclerAdapter.ViewHolder>() {

    /*
     * Status
     */

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Every position reports type 1, the only value onCreateViewHolder accepts; any other type
     * would reach the IllegalStateException branch.
     */
    override fun getItemViewType(position: Int): Int {
        return 1
    }

    /*
     * Create View Holder
     */

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        when (viewType) {
            1 -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.view_favorite_list_cell, parent, false)

                val holder = FavoritesViewHolderType1(context, view)
                // The listener is attached at creation rather than on bind, so it stays with the
                // holder across recycling.
                holder.onClick(itemClickListener)
                return holder
            }

            else -> {
                throw IllegalStateException("Unknown Favorites Type")
            }
        }
    }

    /*
     * Bind View Holder
     */

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // holder is typed as the base ViewHolder, so this call dispatches to the subclass
        // override; the base setup is an empty no-op.
        holder.setup(items[position], itemUtil)
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)

        // This runs when RecyclerView recycles the holder, before the holder is bound to a new
        // position.
        holder.cleanup()
    }

    /*
     * View Holder
     */

    open class ViewHolder(context: Context, view: View): RecyclerView.ViewHolder(view) {

        /**
         * This is kept for subclasses; FavoritesViewHolderType1 itself uses the util's activity
         * instead.
         */
        protected val context: Context

        init {
            this.context = context
        }

        open fun setup(cellItem: FavoritesListCellItem, itemUtil: FavoritesListCellItemUtil) {
        }

        open fun cleanup() {
        }

        /*
         * View Width Size
         */

        enum class ViewWidthSize {
            /**
             * UNKNOWN carries -1.0f for both sizes, and setupHalfCell applies these values
             * unchanged to TextView.textSize, in sp.
             */
            UNKNOWN {
                override val titleTextSize = -1.0f
                override val notesTextSize = -1.0f
            },
            /**
             * Title sizes step 14, 15, 17 and note sizes 12, 13, 15, so the notes are always 2 sp
             * smaller than the title.
             */
            NORMAL {
                override val titleTextSize = TITLE_TEXT_SIZE_NORMAL
                override val notesTextSize = NOTES_TEXT_SIZE_NORMAL
            },
            LARGE {
                override val titleTextSize = TITLE_TEXT_SIZE_LARGE
                override val notesTextSize = NOTES_TEXT_SIZE_LARGE
            },
            MAX {
                override val titleTextSize = TITLE_TEXT_SIZE_MAX
                override val notesTextSize = NOTES_TEXT_SIZE_MAX
            };

            abstract val titleTextSize: Float
            abstract val notesTextSize: Float
        }

        /*
         * Favorites List Cell Item Util
         */

        interface FavoritesListCellItemUtil {
            /**
             * The activity serves both as the popup menu's context and as the source of the
             * spacing dimension.
             */
            val activity: Activity

            fun getViewWidth(cellItem: FavoritesListCellItem): Int
            fun getViewWidthSize(cellItem: FavoritesListCellItem): ViewWidthSize
            /**
             * The default returns null, which clears the half cell's click listener; index 0 is
             * the left half and 1 the right.
             */
            fun getOnClickListener(cellItem: FavoritesListCellItem, index: Int): View.OnClickListener? = null
            fun editItem(item: BookmarkItem)
            fun deleteItem(item: BookmarkItem)
        }

        /*
         * Companion
         */

        companion object {
            const val TITLE_TEXT_SIZE_MAX = 17.0f
            const val TITLE_TEXT_SIZE_LARGE = 15.0f
            const val TITLE_TEXT_SIZE_NORMAL = 14.0f

            const val NOTES_TEXT_SIZE_MAX = 15.0f
            const val NOTES_TEXT_SIZE_LARGE = 13.0f
            const val NOTES_TEXT_SIZE_NORMAL = 12.0f
        }
    }

    /*
     * Favorites ViewHolder Type 1
     */

    class FavoritesViewHolderType1(context: Context, view: View): ViewHolder(context, view) {

        private val contentView by view.bindView<LinearLayout>(R.id.content_view)

        /**
         * Left-half views use suffix 1 and right-half views use suffix 2; setupHalfCell fills
         * either set.
         */
        private val leftCell by view.bindView<FrameLayout>(R.id.left_cell_view)
        private val iconImageView1 by view.bindView<ImageView>(R.id.icon_image_view1)
        private val titleTextView1 by view.bindView<TextView>(R.id.title_text_view1)
        private val notesTextView1 by view.bindView<TextView>(R.id.notes_text_view1)
        private val menuButton1 by view.bindView<Button>(R.id.menu_button1)

        private val rightCell by view.bindView<FrameLayout>(R.id.right_cell_view)
        private val iconImageView2 by view.bindView<ImageView>(R.id.icon_image_view2)
        private val titleTextView2 by view.bindView<TextView>(R.id.title_text_view2)
        private val notesTextView2 by view.bindView<TextView>(R.id.notes_text_view2)
        private val menuButton2 by view.bindView<Button>(R.id.menu_button2)

        /*
         * Setup
         */

        private fun setupHalfCell(viewWidthSize: ViewWidthSize, cellWidth: Int,
                                  itemUtil: FavoritesListCellItemUtil, item: BookmarkItem,
                                  titleTextView: TextView, notesTextView: TextView,
                                  iconImageView: ImageView, menuButton: Button) {
            titleTextView.text = item.title
            titleTextView.textSize = viewWidthSize.titleTextSize

            notesTextView.text = item.notes
            notesTextView.textSize = viewWidthSize.notesTextSize

            // Integer math gives an icon 10/19 of the cell width, e.g. cellWidth 380 gives height
            // 200.
            val cellHeight = cellWidth * 10 / 19
            iconImageView.layoutParams = iconImageView.layoutParams.apply { height = cellHeight }

            // The placeholder is set first so a reused view never keeps the previous bookmark's
            // image, whether or not a load follows.
            iconImageView.setImageResource(R.drawable.random_saru1)

            val icon = item.icon
            // A null or empty icon keeps the placeholder, fitted whole; otherwise the URL is
            // resized to 480 through the extension and cropped to fill, with an error drawable on
            // failure.
            if (icon != null && icon.isNotEmpty()) {
                iconImageView.scaleType = ImageView.ScaleType.CENTER_CROP

                Picasso.get().load(icon.hoboappResizedImageURL(480))
                    .error(R.drawable.random_question)
                    .into(iconImageView)
            } else {
                iconImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            }

            // The listener is replaced on every bind and captures this item, so the menu always
            // acts on the bookmark currently shown.
            menuButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    val popupMenu = PopupMenu(itemUtil.activity, menuButton)
                    popupMenu.menuInflater.inflate(R.menu.favorites_list_cell_menu, popupMenu.menu)

                    popupMenu.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                            when (menuItem.itemId) {
                                R.id.menu_item_edit -> itemUtil.editItem(item)
                                R.id.menu_item_delete -> itemUtil.deleteItem(item)
                            }

                            // It returns true for any id, so the click counts as handled even when
                            // it matches neither edit nor delete.
                            return true
                        }
                    })

                    popupMenu.show()
                }
            })
        }

        override fun setup(cellItem: FavoritesListCellItem, itemUtil: FavoritesListCellItemUtil) {
            val cellViewWidth = itemUtil.getViewWidth(cellItem)
            val viewWidthSize = itemUtil.getViewWidthSize(cellItem)

            // For example, a width of 1080 gives half 540 and a row height of 540.
            val cellHalfWidth = cellViewWidth / 2

            val cellHeight = cellHalfWidth
            contentView.layoutParams = contentView.layoutParams.apply { height = cellHeight }

            // Twice the half-spacing dimension is taken off the half width, e.g. 8 px gives 16 and
            // cellWidth 524, so the icon height is 524*10/19 = 275.
            val cellSpacing = 2 * itemUtil.activity.resources
                .getDimensionPixelSize(R.dimen.FavoritesListCellHalfSpacing)
            val cellWidth = cellHalfWidth - cellSpacing

            // Left Cell
            leftCell.setOnClickListener(itemUtil.getOnClickListener(cellItem, 0))

            setupHalfCell(viewWidthSize, cellWidth, itemUtil, cellItem.item1,
                titleTextView1, notesTextView1, iconImageView1, menuButton1)

            // Right Cell
            if (cellItem.item2 != null) {
                rightCell.setOnClickListener(itemUtil.getOnClickListener(cellItem, 1))

                // cellItem.item2 is read again here, so the null check does not smart-cast it,
                // hence the !!.
                setupHalfCell(viewWidthSize, cellWidth, itemUtil, cellItem.item2!!,
                    titleTextView2, notesTextView2, iconImageView2, menuButton2)

                rightCell.visibility = View.VISIBLE
            } else {
                rightCell.visibility = View.INVISIBLE
            }
        }

        override fun cleanup() {
            super.cleanup()

            // Pending loads are cancelled for both halves, whether or not the right half was
            // shown.
            Picasso.get().cancelRequest(iconImageView1)
            Picasso.get().cancelRequest(iconImageView2)
        }
    }
}
