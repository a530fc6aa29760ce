/*
 * Shows a list of MiscItem rows in a RecyclerView, with each item's type code picking both a
 * layout and a ViewHolder subclass that fills it. Control runs from getItemViewType to
 * onCreateViewHolder, which inflates and wires the click listener, then to onBindViewHolder, which
 * calls the holder's setup, and finally to onViewRecycled, which calls cleanup. Between bind and
 * recycle, cleanup drops whatever setup attached, such as EditTexts, image requests and switch
 * listeners. The one MiscItemUtil shared by all holders supplies per-item listeners, strings,
 * ints, visibility and EditTexts, chosen by an index when a cell has several parts of the same
 * kind. Several types share a holder class, a layout or both, and differ only in the other.
 */
package jp.co.dorrivex.hobonichiapp.commonui

import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.bindView
import jp.co.dorrivex.hobonichiapp.onClick

/**
 * items is read on every count, type and bind call, so assigning a new list changes the screen
 * only once RecyclerView is told to refresh. When miscItemUtil is null, each holder shows only
 * what it reads from MiscItem itself (title, desc, url) and sets no util-driven listener, icon or
 * state.
 */
class MiscRecyclerAdapter(
        private val context: Context,
        var items: List<MiscItem>,
        private val itemClickListener: (View, position: Int, id: Int) -> Unit,
        private val miscItemUtil: ViewHolder.MiscItemUtil?
) : RecyclerView.Adapter<MiscRecyclerAdapter.ViewHolder>() {

    /**
     * An empty items list gives zero rows, so no holder is ever created.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    // RecyclerView.Adapter
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType is the raw type code that getItemViewType returns, and each branch compares it
        // with one MiscItem.Type.rawValue. Layouts are inflated with attachToRoot false because
        // RecyclerView attaches the row itself. As an example, HEADER_WHITE inflates its own white
        // header layout but uses the same ViewHolderHeaderCell as HEADER, so both bind in exactly
        // the same way.
        val viewHolder: ViewHolder
        when {
            viewType == MiscItem.Type.HEADER.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_header_cell, parent, false)
                viewHolder = ViewHolderHeaderCell(context, view)
            }
            // The no-title headers inflate a layout and bind nothing, because the holder class
            // keeps the empty base setup.
            viewType == MiscItem.Type.HEADER_NO_TITLE.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_header_no_title_cell, parent, false)
                viewHolder = ViewHolderHeaderWithNoTitleCell(context, view)
            }
            viewType == MiscItem.Type.HEADER_WHITE.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_header_white_cell, parent, false)
                viewHolder = ViewHolderHeaderCell(context, view)
            }
            viewType == MiscItem.Type.HEADER_WHITE_NO_TITLE.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_header_white_no_title_cell, parent, false)
                viewHolder = ViewHolderHeaderWithNoTitleCell(context, view)
            }
            // Section and row separators are static layouts, so their holders only inherit the
            // empty setup and cleanup.
            viewType == MiscItem.Type.SECTION_SEPARATOR.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_section_separator_cell, parent, false)
                viewHolder = ViewHolderSectionSeparatorCell(context, view)
            }
            viewType == MiscItem.Type.SECTION_SEPARATOR_DOTTED.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_section_separator_dotted_cell, parent, false)
                viewHolder = ViewHolderSectionSeparatorDottedCell(context, view)
            }
            viewType == MiscItem.Type.ROW_SEPARATOR.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_row_separator_cell, parent, false)
                viewHolder = ViewHolderRowSeparatorCell(context, view)
            }
            viewType == MiscItem.Type.TEXT.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_text_cell, parent, false)
                viewHolder = MiscViewHolderTextCell(context, view)
            }
            viewType == MiscItem.Type.TEXT_BUTTON.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_text_button_cell, parent, false)
                viewHolder = MiscViewHolderTextButtonCell(context, view)
            }
            viewType == MiscItem.Type.EDIT_TEXT.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_edit_text_cell, parent, false)
                viewHolder = ViewHolderEditTextCell(context, view)
            }
            viewType == MiscItem.Type.KEY_VALUE.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_key_value_cell, parent, false)
                viewHolder = ViewHolderKeyValueCell(context, view)
            }
            viewType == MiscItem.Type.ICON_TEXT.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_icon_text_cell, parent, false)
                viewHolder = ViewHolderIconTextCell(context, view)
            }
            // ALERT_TEXT and MESSAGE reuse MiscViewHolderTextCell, so their layouts are read
            // through the same title_text_view id as the plain text layout.
            viewType == MiscItem.Type.ALERT_TEXT.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_alert_cell, parent, false)
                viewHolder = MiscViewHolderTextCell(context, view)
            }
            viewType == MiscItem.Type.MESSAGE.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_message_cell, parent, false)
                viewHolder = MiscViewHolderTextCell(context, view)
            }
            viewType == MiscItem.Type.APPS.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_app_cell, parent, false)
                viewHolder = ViewHolderAppCell(context, view)
            }
            // BUTTON, BUTTON_NEUTRAL and BUTTON_NEGATIVE differ only in the layout they inflate,
            // and all three bind through ViewHolderButtonCell.
            viewType == MiscItem.Type.BUTTON.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_button_cell, parent, false)
                viewHolder = ViewHolderButtonCell(context, view)
            }
            viewType == MiscItem.Type.BUTTON_NEUTRAL.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_button_neutral_cell, parent, false)
                viewHolder = ViewHolderButtonCell(context, view)
            }
            viewType == MiscItem.Type.BUTTON_NEGATIVE.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_button_negative_cell, parent, false)
                viewHolder = ViewHolderButtonCell(context, view)
            }
            viewType == MiscItem.Type.BUTTON_SIGN_IN.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_button_sign_in_cell, parent, false)
                viewHolder = ViewHolderButtonSignInCell(context, view)
            }
            viewType == MiscItem.Type.ACCOUNT.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_account_cell, parent, false)
                viewHolder = ViewHolderAccountCell(context, view)
            }
            // The favorites and history button rows share one layout file, and their holders set
            // the icon and the title text in code.
            viewType == MiscItem.Type.FAVORITES_BUTTON.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_bookmark_button_cell, parent, false)
                viewHolder = ViewHolderFavoritesButtonCell(context, view)
            }
            // The favorites and history list rows also share one layout, and the holder picks the
            // icon.
            viewType == MiscItem.Type.FAVORITES.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_bookmark_cell, parent, false)
                viewHolder = ViewHolderFavoritesCell(context, view)
            }
            viewType == MiscItem.Type.HISTORY_BUTTON.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_bookmark_button_cell, parent, false)
                viewHolder = ViewHolderHistoryButtonCell(context, view)
            }
            viewType == MiscItem.Type.HISTORY.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_bookmark_cell, parent, false)
                viewHolder = ViewHolderHistoryCell(context, view)
            }
            viewType == MiscItem.Type.SEARCH.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_search_cell, parent, false)
                viewHolder = ViewHolderSearchCell(context, view)
            }
            viewType == MiscItem.Type.ICON_BUTTONS.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_icon_buttons_cell, parent, false)
                viewHolder = ViewHolderIconButtonsCell(context, view)
            }
            viewType == MiscItem.Type.SWITCH.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_switch_cell, parent, false)
                viewHolder = ViewHolderSwitchCell(context, view)
            }
            viewType == MiscItem.Type.TITLE_MESSAGE.rawValue -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_misc_title_message_cell, parent, false)
                viewHolder = ViewHolderTitleMessageCell(context, view)
            }
            else -> {
                // Any type code without a branch here throws while the row is being created, so a
                // new MiscItem.Type needs a matching branch and holder.
                throw IllegalStateException("Unknown Cell Type")
            }
        }
        // The listener is attached once, when the holder is created, and not again on each bind.
        // It is handed to the onClick extension, which supplies the view, the position and the id
        // that itemClickListener receives.
        viewHolder.onClick(itemClickListener)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every holder gets the item at its position together with the same shared miscItemUtil.
        holder.setup(items[position], miscItemUtil)
    }

    override fun getItemViewType(position: Int): Int {
        // Returns the item's Int type code, which onCreateViewHolder matches against the rawValue
        // constants.
        return items[position].type
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        // cleanup runs after the framework's own handling and before the holder is reused, so the
        // next setup starts without the previous row's EditText, pending image or switch listener.
        holder.cleanup()
    }

    // ViewHolder

    open class ViewHolder(protected val context: Context, view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both base methods do nothing, and holders for static layouts rely on that.
         */
        open fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {}
        open fun cleanup() {}

        // MiscRecyclerAdapter用データ構造取得,構造セットインターフェース
        interface MiscItemUtil {
            fun getViewWidth(item: MiscItem): Int { return 0 }

            /**
             * Read by the edit-text and search cells, which move the returned EditText into their
             * own container.
             */
            fun getEditText(item: MiscItem): EditText? { return null }

            // 同じセル内に同じ種類のボタンが複数ある場合は index でどのボタンかを指定する
            // View.OnClickListener
            fun getOnClickListener(item: MiscItem, index: Int): View.OnClickListener? { return null }

            // String
            fun getString(item: MiscItem, index: Int): String? { return null }

            /**
             * Only the switch cell calls this, always with index 0.
             */
            fun getOnCheckedChangeListener(item: MiscItem, index: Int): CompoundButton.OnCheckedChangeListener? {
                return null
            }

            /**
             * The meaning of the Int depends on the holder: a drawable resource id (icon and
             * account cells), a string resource id (sign-in texts), a badge count (favorites
             * button), or a 0/1 flag (switch checked and enabled).
             */
            fun getInt(item: MiscItem, index: Int): Int? { return null }

            // visible/invisible/gone
            fun getVisibility(item: MiscItem, index: Int): Int? { return null }
        }
    }

    // --------------------------------------------------
    class ViewHolderHeaderCell(context: Context, view: View): ViewHolder(context, view) {
        /**
         * The header title comes from item.title.
         */
        private val titleTextView: TextView by view.bindView(R.id.misc_title_view_header_cell)

        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            super.setup(item, miscItemUtil)
            titleTextView.text = item.title
        }
    }

    // --------------------------------------------------
    class ViewHolderHeaderWithNoTitleCell(context: Context, view: View): ViewHolder(context, view)

    // --------------------------------------------------
    class ViewHolderSectionSeparatorCell(context: Context, view: View): ViewHolder(context, view)

    // --------------------------------------------------
    class ViewHolderSectionSeparatorDottedCell(context: Context, view: View): ViewHolder(context, view)

    // --------------------------------------------------
    class ViewHolderRowSeparatorCell(context: Context, view: View): ViewHolder(context, view)

    // view_misc_alert_cell.xml
    // view_misc_message_cell.xml
    // view_misc_text_cell.xml
    class MiscViewHolderTextCell(context: Context, view: View): ViewHolder(context, view) {
        /**
         * Shared by the text, alert and message layouts, which all show item.title in
         * title_text_view.
         */
        private val titleTextView: TextView by view.bindView(R.id.title_text_view)

        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            super.setup(item, miscItemUtil)
            titleTextView.text = item.title
        }
    }

    // view_misc_text_button_cell.xml
    class MiscViewHolderTextButtonCell(context: Context, view: View): ViewHolder(context, view) {
        /**
         * setup sets no click listener, so taps on this row reach the adapter-level
         * itemClickListener attached when the row was created.
         */
        private val titleTextView: TextView by view.bindView(R.id.title_text_view)

        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            super.setup(item, miscItemUtil)
            titleTextView.text = item.title
        }
    }

    // --------------------------------------------------
    class ViewHolderEditTextCell(context: Context, view: View): ViewHolder(context, view) {
        /**
         * Empty holder for an EditText that the util supplies and that is added at bind time.
         */
        private val container: LinearLayout by view.bindView(R.id.container_linear_layout)

        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            super.setup(item, miscItemUtil)
            // With no util, or when the util returns null, the container is left empty.
            val editText = miscItemUtil?.getEditText(item) ?: return
            // The EditText is supplied from outside and can outlive this cell, so it is taken from
            // a parent that still holds it (a holder rebound or replaced without cleanup).
            (editText.parent as? ViewGroup)?.removeView(editText)
            container.addView(editText)
        }

        override fun cleanup() {
            super.cleanup()
            // Removing the EditText on recycle frees it, so a later setup in any holder can add it
            // without first finding it still attached here.
            container.removeAllViews()
        }
    }

    // --------------------------------------------------
    class ViewHolderKeyValueCell(context: Context, view: View): ViewHolder(context, view) {
        /**
         * The key shows item.title and the value shows item.desc.
         */
        private val keyTextView: TextView by view.bindView(R.id.misc_key_view_key_value_cell)
        private val valueTextView: TextView by view.bindView(R.id.misc_value_view_key_value_cell)

        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            super.setup(item, miscItemUtil)
            keyTextView.text = item.title
            valueTextView.text = item.desc
        }
    }

    // --------------------------------------------------
    class ViewHolderIconTextCell(context: Context, view: View): ViewHolder(context, view) {
        private val titleTextView: TextView by view.bindView(R.id.title_text_view)
        private val iconImageView: ImageView by view.bindView(R.id.icon_image_view)

        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            super.setup(item, miscItemUtil)
            titleTextView.text = item.title
            // Index 0 is read as a drawable resource id. A null answer leaves whatever image the
            // layout or an earlier bind of this reused holder put there.
            val drawable = miscItemUtil?.getInt(item, 0)
            if (drawable != null) {
                iconImageView.setImageResource(drawable)
            }
        }
    }

    // --------------------------------------------------
    class ViewHolderAppCell(context: Context, view: View): ViewHolder(context, view) {
        /**
         * The three image views take their click listeners from util indexes 0, 1 and 2, in the
         * order they are declared.
         */
        private val schoolView: ImageView by view.bindView(R.id.misc_school_view_app_cell)
        private val earthballView: ImageView by view.bindView(R.id.misc_earthball_view_app_cell)
        private val dokonokoView: ImageView by view.bindView(R.id.misc_dokonoko_view_app_cell)

        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            super.setup(item, miscItemUtil)
            // A null util or a null listener passes null here, which clears any listener set by an
            // earlier bind.
            schoolView.setOnClickListener(miscItemUtil?.getOnClickListener(item, 0))
            earthballView.setOnClickListener(miscItemUtil?.getOnClickListener(item, 1))
            dokonokoView.setOnClickListener(miscItemUtil?.getOnClickListener(item, 2))
        }
    }

    // --------------------------------------------------
    class ViewHolderButtonCell(context: Context, view: View): ViewHolder(context, view) {
        private val button: TextView by view.bindView(R.id.button)

        /**
         * The button's listener is util index 0 and its label is item.title.
         */
        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            miscItemUtil?.let {
                button.setOnClickListener(it.getOnClickListener(item, 0))
            }
            button.text = item.title
        }
    }

    // --------------------------------------------------
    class ViewHolderButtonSignInCell(context: Context, view: View): ViewHolder(context, view) {
        /**
         * Four button/text pairs. Index n in every util call refers to the nth pair in the order
         * declared here, from 0 to 3.
         */
        private val appleButton: LinearLayout by view.bindView(R.id.apple_button)
        private val appleTextView: TextView by view.bindView(R.id.apple_title_text_view)
        private val facebookButton: LinearLayout by view.bindView(R.id.facebook_button)
        private val facebookTextView: TextView by view.bindView(R.id.facebook_title_text_view)
        private val googleButton: LinearLayout by view.bindView(R.id.google_button)
        private val googleTextView: TextView by view.bindView(R.id.google_title_text_view)
        private val emailButton: LinearLayout by view.bindView(R.id.email_button)
        private val emailTextView: TextView by view.bindView(R.id.email_title_text_view)


        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            // run makes the util's methods callable directly. For each index it sets the click
            // listener (null clears it), applies a visibility only when one is returned, and
            // passes getInt to setText as a string resource id. For example, getVisibility(item,
            // 2) returning View.GONE hides only the third pair.
            miscItemUtil?.run {
                appleButton.setOnClickListener(getOnClickListener(item, 0))
                getVisibility(item, 0)?.let { appleButton.visibility = it }
                getInt(item, 0)?.let { appleTextView.setText(it) }
                facebookButton.setOnClickListener(getOnClickListener(item, 1))
                getVisibility(item, 1)?.let { facebookButton.visibility = it }
                getInt(item, 1)?.let { facebookTextView.setText(it) }
                googleButton.setOnClickListener(getOnClickListener(item, 2))
                getVisibility(item, 2)?.let { googleButton.visibility = it }
                getInt(item, 2)?.let { googleTextView.setText(it) }
                emailButton.setOnClickListener(getOnClickListener(item, 3))
                getVisibility(item, 3)?.let { emailButton.visibility = it }
                getInt(item, 3)?.let { emailTextView.setText(it) }
            }
        }
    }

    // --------------------------------------------------
    class ViewHolderAccountCell(context: Context, view: View): ViewHolder(context, view) {
        private val imageView: ImageView by view.bindView(R.id.icon_image_view)
        private val nameTextView: TextView by view.bindView(R.id.name_text_view)
        private val statusTextView: TextView by view.bindView(R.id.status_text_view)

        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            // The drawable from index 0 is set first, so something shows while, or instead of, the
            // download. When item.url is not null, Picasso then loads into the same view and
            // replaces the drawable once the image arrives.
            miscItemUtil?.getInt(item, 0)?.let {
                imageView.setImageResource(it)
            }
            item.url?.let {
                Picasso.get().load(it).into(imageView)
            }
            nameTextView.text = item.title
            // The status text comes from getString index 0. A null answer keeps the text already
            // in the view.
            miscItemUtil?.getString(item, 0)?.let {
                statusTextView.text = it
            }
        }

        override fun cleanup() {
            super.cleanup()
            // Cancelling the request stops a slow download for the previous item from landing in
            // this reused image view after it has been rebound.
            Picasso.get().cancelRequest(imageView)
        }
    }

    // --------------------------------------------------
    open class ViewHolderBookmarkButtonCell(context: Context, view: View): ViewHolder(context, view) {
        /**
         * Shared base for the favorites and history button rows. The views are protected so that
         * subclasses can set the icon, title and badge.
         */
        protected val button: LinearLayout by view.bindView(R.id.button)
        protected val icon: ImageView by view.bindView(R.id.icon_image_view)
        protected val title: TextView by view.bindView(R.id.title_text_view)
        protected val badge: TextView by view.bindView(R.id.badge_text_view)

        /**
         * The base class wires only the click listener from index 0. Subclasses call super first
         * and then fill in the rest.
         */
        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            miscItemUtil?.let {
                button.setOnClickListener(it.getOnClickListener(item, 0))
            }
        }
    }

    /**
     * Base list row that sets only the title. The icon is left to subclasses.
     */
    open class ViewHolderBookmarkCell(context: Context, view: View): ViewHolder(context, view) {
        protected val icon: ImageView by view.bindView(R.id.icon_image_view)
        private val titleTextView: TextView by view.bindView(R.id.title_text_view)

        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            titleTextView.text = item.title
        }
    }

    class ViewHolderFavoritesButtonCell(context: Context, view: View): ViewHolderBookmarkButtonCell(context, view) {
        /**
         * The icon, title and badge are set only when a util is present; without one, the layout's
         * defaults show.
         */
        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            super.setup(item, miscItemUtil)
            miscItemUtil?.let {
                icon.setImageResource(R.drawable.misc_favorite)
                title.setText(R.string.records_favorites_title)

                // Index 0 is the badge count. For example, a count of 3 shows "3" and makes the
                // badge visible, while 0 or null sets it INVISIBLE, which still keeps its space in
                // the layout.
                val count = it.getInt(item, 0)
                // A null count, like 0, hides the badge.
                if(count == null || count == 0) {
                    badge.visibility = View.INVISIBLE
                } else {
                    badge.text = count.toString()
                    badge.visibility = View.VISIBLE
                }
            }
        }
    }

    class ViewHolderFavoritesCell(context: Context, view: View): ViewHolderBookmarkCell(context, view) {
        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            super.setup(item, miscItemUtil)
            miscItemUtil?.let {
                // The favorite icon is set only when a util is present.
                icon.setImageResource(R.drawable.misc_favorite)
            }
        }
    }

    class ViewHolderHistoryButtonCell(context: Context, view: View): ViewHolderBookmarkButtonCell(context, view) {
        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            super.setup(item, miscItemUtil)
            miscItemUtil?.let {
                icon.setImageResource(R.drawable.misc_history)
                // Unlike the favorites button, this row never shows a count, so the badge is
                // hidden whenever a util is present.
                title.setText(R.string.records_histories_title)

                badge.visibility = View.INVISIBLE
            }
        }
    }

    class ViewHolderHistoryCell(context: Context, view: View): ViewHolderBookmarkCell(context, view) {
        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            super.setup(item, miscItemUtil)
            miscItemUtil?.let {
                // The history icon is set only when a util is present.
                icon.setImageResource(R.drawable.misc_history)
            }
        }
    }

    // --------------------------------------------------
    class ViewHolderSearchCell(context: Context, view: View): ViewHolder(context, view) {
        /**
         * The container takes the EditText the util supplies, usually one built by makeEditText.
         * The icon acts as the search button.
         */
        private val container: FrameLayout by view.bindView(R.id.search_edit_text_container)
        private val searchButton: ImageView by view.bindView(R.id.search_icon_image_view)

        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            super.setup(item, miscItemUtil)
            // With no util, the container stays empty and the button gets no listener from this
            // bind.
            if (miscItemUtil == null) {
                return
            }

            val editText = miscItemUtil.getEditText(item)
            if (editText != null) {
                // Same rule as the edit-text cell: the supplied EditText is taken from a parent
                // that still holds it.
                (editText.parent as? ViewGroup)?.removeView(editText)
                container.addView(editText)
            }

            // A listener is set only when index 0 returns one, so a null answer keeps the button's
            // current listener.
            val clickListener = miscItemUtil.getOnClickListener(item, 0)
            if (clickListener != null) {
                searchButton.setOnClickListener(clickListener)
            }
        }

        override fun cleanup() {
            super.cleanup()
            // Like the edit-text cell, this removes the supplied EditText on recycle so it can be
            // added again later.
            container.removeAllViews()
        }

        companion object {
            /**
             * Builds the EditText that getEditText is expected to hand to this cell. Its
             * FrameLayout params match the FrameLayout container it is added to.
             */
            fun makeEditText(context: Context, initialValue: String?, doSearch: () -> Boolean): EditText {
                val editText = EditText(context)
                editText.layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, 0, 0)
                }
                editText.textSize = 14.0f
                // Plain text input with the keyboard's suggestion bar turned off.
                editText.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_CLASS_TEXT
                // Keeps the keyboard from switching to full-screen edit mode and shows a search
                // action key.
                editText.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_SEARCH
                editText.setHint(R.string.today_contents_search)

                // initialValue may be null, and the field is filled before the action listener is
                // attached.
                editText.setText(initialValue);
                // Only the search action is handled. It runs doSearch and returns true to mark the
                // event consumed, and doSearch's Boolean result is not used here. Any other action
                // returns false, so default handling continues.
                editText.setOnEditorActionListener { _, actionId, _->
                    when (actionId) {
                        EditorInfo.IME_ACTION_SEARCH -> {
                            doSearch()
                            return@setOnEditorActionListener true
                        }
                    }

                    false
                }

                return editText
            }
        }
    }

    // --------------------------------------------------
    class ViewHolderIconButtonsCell(context: Context, view: View): ViewHolder(context, view) {
        /**
         * The action button uses util index 0 and the reload button uses index 1.
         */
        private val actionButton: ImageView by view.bindView(R.id.action_button)
        private val reloadButton: ImageView by view.bindView(R.id.reload_button)

        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            super.setup(item, miscItemUtil)
            miscItemUtil?.let {
                actionButton.setOnClickListener(it.getOnClickListener(item, 0))
                reloadButton.setOnClickListener(it.getOnClickListener(item, 1))
            }
        }
    }

    class ViewHolderSwitchCell(context: Context, view: View): ViewHolder(context, view) {
        private val title: TextView by view.bindView(R.id.text_view)
        private val switch: Switch by view.bindView(R.id.switch_view)

        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            super.setup(item, miscItemUtil)

            title.text = item.title
            miscItemUtil?.let {
                val checked = it.getInt(item, 0)
                // Only an explicit 0 turns the switch off. For example, 1 means on, 0 means off,
                // and null also means on. Index 1 controls the enabled state by the same rule.
                switch.isChecked = checked == null || checked != 0
                val state = it.getInt(item, 1)
                switch.isEnabled = state == null || state != 0
                // The listener is attached after the checked and enabled states are set, so
                // setting them during bind does not call the new listener.
                switch.setOnCheckedChangeListener(it.getOnCheckedChangeListener(item, 0))
            }
        }

        override fun cleanup() {
            super.cleanup()
            // Clearing the listener on recycle means the next bind's isChecked assignment does not
            // reach the previous item's listener.
            switch.setOnCheckedChangeListener(null)
        }
    }

    // --------------------------------------------------
    class ViewHolderTitleMessageCell(context: Context, view: View): ViewHolder(context, view) {
        /**
         * The title shows item.title and the message shows item.desc.
         */
        private val title: TextView by view.bindView(R.id.title_text_view)
        private val message: TextView by view.bindView(R.id.message_text_view)

        override fun setup(item: MiscItem, miscItemUtil: MiscItemUtil?) {
            super.setup(item, miscItemUtil)
            title.text = item.title
            message.text = item.desc
        }
    }
}
