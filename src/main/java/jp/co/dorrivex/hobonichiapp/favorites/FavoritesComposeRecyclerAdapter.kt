/*
 * Adapter for the favorites compose list. Each item's Type rawValue serves as its view type, and
 * that value picks both the layout and the holder subclass. Binding calls the holder's setup and
 * recycling calls its cleanup. Title and notes rows show an EditText supplied through ItemUtil
 * rather than one they inflate themselves. The caller owns those EditTexts, and they move between
 * container views as holders are bound and recycled.
 */
package jp.co.dorrivex.hobonichiapp.favorites

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.bindView
import jp.co.dorrivex.hobonichiapp.hoboappResizedImageURL
import jp.co.dorrivex.hobonichiapp.onClick

/**
 * items can be replaced from outside, and getItemCount and binding read whatever list is current.
 */
class FavoritesComposeRecyclerAdapter(
    private val context: Context,
    var items: List<FavoritesComposeItem>,
    private val itemClickListener: (View, Int, Int) -> Unit,
    private val itemUtil: FavoritesComposeRecyclerAdapter.ViewHolder.ItemUtil?,
) : RecyclerView.Adapter<FavoritesComposeRecyclerAdapter.ViewHolder>() {
    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): FavoritesComposeRecyclerAdapter.ViewHolder {
        // For example, TITLE (5) and NOTES (7) both get the edit-text layout and
        // ViewHolderEditTextCell, while URL (6) gets its own layout.
        val viewHolder: ViewHolder = if (type == FavoritesComposeItem.Type.HEADER.rawValue) {
            val itemView = LayoutInflater.from(context).inflate(R.layout.favorites_compose_cell_header, viewGroup, false)
            ViewHolderHeaderCell(context, itemView)
        } else if (type == FavoritesComposeItem.Type.HEADER_NO_TITLE.rawValue) {
            val itemView = LayoutInflater.from(context).inflate(R.layout.favorites_compose_cell_header_no_title, viewGroup, false)
            ViewHolderHeaderWithNoTitleCell(context, itemView)
        } else if (type == FavoritesComposeItem.Type.SEPARATOR.rawValue) {
            val itemView = LayoutInflater.from(context).inflate(R.layout.favorites_compose_cell_separator, viewGroup, false)
            ViewHolderSeparatorCell(context, itemView)
        } else if (type == FavoritesComposeItem.Type.ICON.rawValue) {
            val itemView = LayoutInflater.from(context).inflate(R.layout.favorites_compose_cell_icon, viewGroup, false)
            ViewHolderIconCell(context, itemView)
        } else if (type == FavoritesComposeItem.Type.TITLE.rawValue) {
            val itemView = LayoutInflater.from(context).inflate(R.layout.favorites_compose_cell_edit_text, viewGroup, false)
            ViewHolderEditTextCell(context, itemView)
        } else if (type == FavoritesComposeItem.Type.URL.rawValue) {
            val itemView = LayoutInflater.from(context).inflate(R.layout.favorites_compose_cell_url, viewGroup, false)
            ViewHolderUrlCell(context, itemView)
        } else if (type == FavoritesComposeItem.Type.NOTES.rawValue) {
            val itemView = LayoutInflater.from(context).inflate(R.layout.favorites_compose_cell_edit_text, viewGroup, false)
            ViewHolderEditTextCell(context, itemView)
        } else {
            // Cannot be reached while view types come only from getItemViewType, because all seven
            // rawValues are handled above.
            error("Unknown Cell Type")
        }
        // The click listener is attached once, when the holder is created, not on every bind.
        viewHolder.onClick(itemClickListener)

        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.setup(items[position], itemUtil)
    }

    override fun getItemViewType(position: Int): Int {
        // Returns the rawValue that onCreateViewHolder maps back to a layout.
        return items[position].type.rawValue
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)

        // Lets an edit-text holder release the shared EditText before the holder is reused.
        holder.cleanup()
    }

    open class ViewHolder(
        protected val context: Context,
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * The default returns null, which leaves an edit-text row empty.
         */
        interface ItemUtil {
            fun getEditText(item: FavoritesComposeItem): EditText? = null
        }

        /**
         * The base holder binds nothing, so header-without-title and separator rows show only
         * their layout.
         */
        open fun setup(item: FavoritesComposeItem, itemUtil: ItemUtil?) {

        }

        open fun cleanup() {

        }
    }

    class ViewHolderHeaderCell(context: Context, itemView: View) : FavoritesComposeRecyclerAdapter.ViewHolder(context, itemView) {
        private val titleTextView: TextView by itemView.bindView(R.id.title_text_view)

        override fun setup(item: FavoritesComposeItem, itemUtil: ItemUtil?) {
            super.setup(item, itemUtil)

            // A null value shows an empty title.
            titleTextView.text = item.value
        }
    }

    class ViewHolderHeaderWithNoTitleCell(context: Context, itemView: View) : FavoritesComposeRecyclerAdapter.ViewHolder(context, itemView)

    class ViewHolderSeparatorCell(context: Context, itemView: View) : FavoritesComposeRecyclerAdapter.ViewHolder(context, itemView)

    class ViewHolderUrlCell(context: Context, itemView: View) : FavoritesComposeRecyclerAdapter.ViewHolder(context, itemView) {
        private val urlTextView: TextView by itemView.bindView(R.id.url_text_view)

        override fun setup(item: FavoritesComposeItem, itemUtil: ItemUtil?) {
            super.setup(item, itemUtil)

            urlTextView.text = item.value
        }
    }

    class ViewHolderEditTextCell(context: Context, itemView: View) : FavoritesComposeRecyclerAdapter.ViewHolder(context, itemView) {
        private val container: LinearLayout by itemView.bindView(R.id.container_linear_layout)

        override fun setup(item: FavoritesComposeItem, itemUtil: ItemUtil?) {
            super.setup(item, itemUtil)

            // Without an ItemUtil, the container keeps whatever views it has, which is none after
            // cleanup.
            if (itemUtil == null) {
                return
            }

            // A view can have only one parent; it is taken from a parent that still holds it (a
            // holder rebound or replaced without cleanup).
            val editText = itemUtil.getEditText(item)
            if (editText != null) {
                (editText.parent as? ViewGroup)?.removeView(editText)
                container.addView(editText)
            }
        }

        override fun cleanup() {
            super.cleanup()

            // Detaches the hosted EditText so its owner can add it to another holder's container.
            container.removeAllViews()
        }
    }

    class ViewHolderIconCell(context: Context, itemView: View) : FavoritesComposeRecyclerAdapter.ViewHolder(context, itemView) {
        private val iconImageView: ImageView by itemView.bindView(R.id.icon_image_view)

        override fun setup(item: FavoritesComposeItem, itemUtil: ItemUtil?) {
            // The placeholder is set first so a reused cell never shows the previous item's icon
            // while loading or when value is null or empty, and its pending load is cancelled.
            Picasso.get().cancelRequest(iconImageView)
            iconImageView.setImageResource(R.drawable.random_saru1)

            val value = item.value
            // A null or empty value keeps the placeholder and starts no load.
            if (value != null && value.isNotEmpty()) {
                // The image is requested at size 480 through hoboappResizedImageURL, and a failed
                // load shows the question drawable instead of the placeholder.
                Picasso.get()
                    .load(value.hoboappResizedImageURL(480))
                    .error(R.drawable.random_question)
                    .into(iconImageView)
            }
        }
    }
}
