/*
 * Shows a flat list of history entries in a RecyclerView, where each entry's Type decides both its
 * layout and its holder class. getItemViewType hands the Type's rawValue to the RecyclerView, and
 * onCreateViewHolder maps that number back to a layout and holder. onBindViewHolder passes the
 * entry to the holder's setup, and onViewRecycled calls cleanup, which history rows use to cancel
 * a pending image load. Header, separator and untitled header rows are static apart from the
 * header's title text.
 */
package jp.co.dorrivex.hobonichiapp.history

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.bindView
import jp.co.dorrivex.hobonichiapp.database.BookmarkItem
import jp.co.dorrivex.hobonichiapp.hoboappResizedImageURL
import jp.co.dorrivex.hobonichiapp.onClick

/**
 * items is read afresh on every count, type and bind call, so a new list only appears after the
 * RecyclerView is notified of the change.
 */
class HistoryListRecyclerAdapter(private val context: Context, public var items: List<BookmarkListItem>, private val itemClickListener: (view: View, position: Int, type: Int)->Unit): RecyclerView.Adapter<HistoryListRecyclerAdapter.ViewHolder>() {
    /**
     * item may be null for rows that carry no bookmark, such as separators.
     */
    class BookmarkListItem(val type: Type,
                       val item: BookmarkItem?) {
        /**
         * rawValue doubles as the RecyclerView view type, so each value must stay distinct for
         * onCreateViewHolder to pick the right layout.
         */
        enum class Type(val rawValue: Int) {
            HEADER(1),
            HEADER_NO_TITLE(2),
            SECTION_SEPARATOR(3),
            ROW_SEPARATOR(4),
            HISTORY(5);
        }
    }


    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View
        val holder: ViewHolder
        // For example, a HISTORY entry reports 5 from getItemViewType, and the RecyclerView passes
        // 5 back here, which selects the history cell layout.
        if (viewType == BookmarkListItem.Type.HEADER.rawValue) {
            v = LayoutInflater.from(context).inflate(R.layout.view_misc_header_cell, parent, false)
            holder = BookmarkViewHolderHeaderCell(context, v)
        } else if (viewType == BookmarkListItem.Type.HEADER_NO_TITLE.rawValue) {
            v = LayoutInflater.from(context).inflate(R.layout.view_misc_header_no_title_cell, parent, false)
            holder = BookmarkViewHolderHeaderWithNoTitleCell(context, v)
        } else if (viewType == BookmarkListItem.Type.SECTION_SEPARATOR.rawValue) {
            v = LayoutInflater.from(context).inflate(R.layout.view_misc_section_separator_cell, parent, false)
            holder = BookmarkViewHolderSectionSeparatorCell(context, v)
        } else if (viewType == BookmarkListItem.Type.ROW_SEPARATOR.rawValue) {
            v = LayoutInflater.from(context).inflate(R.layout.view_misc_row_separator_cell, parent, false)
            holder = BookmarkViewHolderRowSeparatorCell(context, v)
        } else if (viewType == BookmarkListItem.Type.HISTORY.rawValue) {
            v = LayoutInflater.from(context).inflate(R.layout.view_history_list_cell, parent, false)
            holder = BookmarkViewHolderHistoryCell(context, v)
        } else {
            // A Type without a branch here fails at creation, so each new Type needs its own
            // layout branch.
            throw IllegalStateException("Unknown Cell Type")
        }

        // The click listener is attached once per holder at creation, not on every bind, so it
        // carries over when the holder is reused for another position.
        holder.onClick(itemClickListener)

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.setup(item)
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type.rawValue
    }

    /**
     * Calling cleanup here stops work started in setup from reaching a holder that may already
     * show another entry.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        holder.cleanup()
    }


    /**
     * Both hooks do nothing by default, so the separator and untitled header holders need no
     * overrides.
     */
    open class ViewHolder(protected val context: Context, view: View) : RecyclerView.ViewHolder(view) {
        open fun cleanup() {

        }
        open fun setup(item: BookmarkListItem) {

        }
    }

    class BookmarkViewHolderHeaderCell(context: Context, view: View): ViewHolder(context, view) {
        private val titleTextView: TextView by view.bindView(R.id.misc_title_view_header_cell)

        override fun setup(item: BookmarkListItem) {
            // The header uses the bookmark's url field as its title; a null item sets null text,
            // which a TextView shows as empty.
            titleTextView.text = item.item?.url
        }
    }
    class BookmarkViewHolderHeaderWithNoTitleCell(context: Context, view: View): ViewHolder(context, view)
    class BookmarkViewHolderSectionSeparatorCell(context: Context, view: View): ViewHolder(context, view)
    class BookmarkViewHolderRowSeparatorCell(context: Context, view: View): ViewHolder(context, view)
    class BookmarkViewHolderHistoryCell(context: Context, view: View): ViewHolder(context, view) {
        private val titleTextView: TextView by view.bindView(R.id.title_text_view)
        private val imageView: ImageView by view.bindView(R.id.icon_image_view)
        private val urlTextView: TextView by view.bindView(R.id.url_text_view)

        override fun setup(item: BookmarkListItem) {
            // Without a bookmark the row returns before changing any view.
            val article = item.item ?: return
            titleTextView.text = article.title
            urlTextView.text = article.url
            // The placeholder is set before any load, so a reused view never keeps the previous
            // row's icon while loading or when this row has no icon.
            imageView.setImageResource(R.drawable.random_saru1)
            // A null or empty icon path leaves the placeholder in place; otherwise the resized URL
            // is loaded, with an error image if the load fails.
            val path = article.icon ?: return
            if (path.isNotEmpty()) {
                Picasso.get()
                        .load(path.hoboappResizedImageURL(240))
                        .error(R.drawable.random_question)
                        .into(imageView)
            }
        }

        override fun cleanup() {
            super.cleanup()
            // This cancels any load still aimed at this ImageView, so it cannot land after the
            // holder is rebound.
            Picasso.get().cancelRequest(imageView)
        }
    }
}
