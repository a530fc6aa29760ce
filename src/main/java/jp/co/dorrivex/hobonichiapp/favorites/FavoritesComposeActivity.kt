/*
 * Lets the user edit a bookmark's title and notes and returns the result to the caller. onCreate
 * reads the launch extras and builds a fixed list of rows for a RecyclerView adapter; the two
 * EditTexts are created here and handed to that adapter through ItemUtil. Text watchers copy every
 * edit into the Pikkel state fields, which onSaveInstanceState saves and onCreate restores first,
 * so the text, focused field, selection and scroll position survive recreation. The done menu item
 * checks the lengths and sets a result Intent before finishing; the companion builds the launch
 * Intents for a new or an existing bookmark.
 */
package jp.co.dorrivex.hobonichiapp.favorites

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI
import jp.co.dorrivex.hobonichiapp.database.BookmarkItem

class FavoritesComposeActivity: AppCompatActivity(), Pikkel by PikkelDelegate() {

    /**
     * title and notes follow the live EditText text through the watchers, while initialTitle and
     * initialNotes keep the launch values so that done can tell whether anything changed.
     */
    private var title: String? by state(null)
    private var initialTitle: String? by state(null)
    private var notes: String? by state(null)
    private var initialNotes: String? by state(null)
    /**
     * editingIndex is 0 for the title field, 1 for notes and null for neither; editingStart and
     * editingEnd are the selection offsets within that field.
     */
    private var editingIndex: Int? by state(null)
    private var editingStart: Int? by state(null)
    private var editingEnd: Int? by state(null)
    /**
     * Not saved as state: onCreate reads it again from the launch Intent each time.
     */
    private var isBookmarked = false
    private var scrollPosition: Int? by state(null)

    /**
     * Owned by the activity rather than by the recycler rows, so their text and focus outlive row
     * rebinding.
     */
    private var titleEditText: EditText? = null
    private var notesEditText: EditText? = null

    private lateinit var recyclerAdapter: FavoritesComposeRecyclerAdapter
    private lateinit var recyclerManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the state fields are read; after a recreation it makes initialTitle
        // non-null, so the first-launch block below is skipped.
        restoreInstanceState(savedInstanceState)

        // orEmpty makes initialTitle non-null, so this branch runs only on first creation; it puts
        // focus in notes with the cursor at the end, e.g. notes "abc" gives start = end = 3.
        if (initialTitle == null) {
            initialTitle = intent.getStringExtra(BOOKMARK_EXTRA_TITLE).orEmpty()
            initialNotes = intent.getStringExtra(BOOKMARK_EXTRA_NOTES).orEmpty()
            title = initialTitle
            notes = initialNotes
            editingStart = notes!!.length
            editingEnd = editingStart
            editingIndex = 1
        }
        val url = intent.getStringExtra(BOOKMARK_EXTRA_URL).orEmpty()
        val icon = intent.getStringExtra(BOOKMARK_EXTRA_ICON)
        isBookmarked = intent.getBooleanExtra(BOOKMARK_EXTRA_BOOKMARKED, false)

        setContentView(R.layout.favorites_compose_activity)
        CommonUI.changeStatusBarColor(this, this.window)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Toolbar用
        if (isBookmarked) {
            toolbar.setTitle(R.string.favorites_compose_title_update)
        } else {
            toolbar.setTitle(R.string.favorites_compose_title_new)
        }
        toolbar.setNavigationIcon(R.drawable.go_back)
        toolbar.setNavigationOnClickListener {
            // Back returns RESULT_CANCELED but still carries the title and notes as they currently
            // stand.
            setResult(RESULT_CANCELED, bookmarkResultIntent(false, url, title!!, icon, notes))
            finish()
        }
        toolbar.inflateMenu(R.menu.favorites_compose_menu)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_item_done -> {
                    // Read straight from the EditTexts; these locals shadow the state fields.
                    val title: String = this.titleEditText?.text?.toString() ?: ""
                    var notes: String = this.notesEditText?.text?.toString() ?: ""

                    // The title must be 1 to TITLE_MAX_LENGTH characters, so an empty title or one
                    // of 101 characters shows the range message; the activity stays open.
                    if (title.isEmpty() || title.length > TITLE_MAX_LENGTH) {
                        val message: String = String.format(
                                getString(R.string.validation_message_format_range),
                                getString(R.string.validation_item_favorites_title),
                                1,
                                TITLE_MAX_LENGTH)
                        CommonUI.showMessageWithString(supportFragmentManager, message)

                    } else if (notes.length > NOTES_MAX_LENGTH) {
                        // Empty notes are allowed, and only more than NOTES_MAX_LENGTH characters
                        // is rejected.
                        val message: String = String.format(
                                getString(R.string.validation_message_format_limit),
                                getString(R.string.validation_item_favorites_notes),
                                NOTES_MAX_LENGTH)
                        CommonUI.showMessageWithString(supportFragmentManager, message)

                    } else {
                        // An existing bookmark whose title and notes are unchanged gets
                        // RESULT_CANCELED; any edit, or any new bookmark, gets RESULT_OK.
                        if (isBookmarked && title == initialTitle!!) {
                            if (notes == initialNotes!!) {
                                // Nothing changed: cancel with the original values
                                setResult(RESULT_CANCELED, bookmarkResultIntent(false, url, initialTitle!!, icon, initialNotes))
                            } else {
                                setResult(RESULT_OK, bookmarkResultIntent(false, url, title, icon, notes))
                            }
                        } else {
                            setResult(RESULT_OK, bookmarkResultIntent(false, url, title, icon, notes))
                        }
                        finish()
                    }
                }
            }
            // Returns true for every menu item, so every click counts as handled.
            true
        }
        if (isBookmarked) {
            toolbar.menu.findItem(R.id.menu_item_done).setTitle(R.string.favorites_compose_button_update)
        }

        // Creates the EditTexts before the adapter exists, so that itemUtil can hand them out when
        // rows bind.
        setupEditText()
        // Row clicks are ignored.
        val itemOnClick = { _: View, _: Int, _: Int -> }
        val itemUtil = object : FavoritesComposeRecyclerAdapter.ViewHolder.ItemUtil {
            // Only TITLE and NOTES rows get the activity's EditTexts; other types use the
            // interface's default.
            override fun getEditText(item: FavoritesComposeItem) = when (item.type) {
                FavoritesComposeItem.Type.TITLE -> titleEditText
                FavoritesComposeItem.Type.NOTES -> notesEditText
                else -> super.getEditText(item)
            }
        }
        val items = makeItems(title!!, url, icon, notes)

        recyclerAdapter = FavoritesComposeRecyclerAdapter(this, items, itemOnClick, itemUtil)
        recyclerView.adapter = recyclerAdapter
        recyclerManager = LinearLayoutManager(this)
        recyclerManager.orientation = LinearLayoutManager.VERTICAL
        // A restored position is applied before the manager is attached to the RecyclerView.
        scrollPosition?.let {
            recyclerManager.scrollToPosition(it)
        }
        recyclerView.layoutManager = recyclerManager
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Finds which field, if any, has focus so that it can be focused again after recreation.
        val (editText, type) = when {
            titleEditText?.isFocused == true -> titleEditText to FavoritesComposeItem.Type.TITLE
            notesEditText?.isFocused == true -> notesEditText to FavoritesComposeItem.Type.NOTES
            else -> null to null
        }

        editingIndex = when (type) {
            FavoritesComposeItem.Type.TITLE -> 0
            FavoritesComposeItem.Type.NOTES -> 1
            else -> null
        }

        // With neither field focused, both offsets are saved as 0 and editingIndex as null, so
        // setupEditText focuses nothing on restore.
        editingStart = editText?.selectionStart ?: 0
        editingEnd = editText?.selectionEnd ?: 0

        // A focused field scrolls back to its own row, index 4 for TITLE and 10 for NOTES in
        // makeItems' list; otherwise the first visible row is kept.
        scrollPosition = if (type != null) {
            recyclerAdapter.items.indexOfFirst { x -> x.type == type }
        } else {
            recyclerManager.findFirstVisibleItemPosition()
        }

        // Must come after the fields above are updated, so the bundle holds the new values.
        saveInstanceState(outState)
    }

    /**
     * Builds a fixed 13-row list: icon, untitled header and separator, then a header, value and
     * separator for each of title, URL and notes, and a closing untitled header.
     */
    private fun makeItems(title: String, url: String, icon: String?, notes: String?): List<FavoritesComposeItem> {
        val SEPARATOR = FavoritesComposeItem.Type.SEPARATOR
        val HEADER = FavoritesComposeItem.Type.HEADER
        val HEADER_NO_TITLE = FavoritesComposeItem.Type.HEADER_NO_TITLE

        val items = mutableListOf<FavoritesComposeItem>()
        items.add(FavoritesComposeItem(FavoritesComposeItem.Type.ICON, icon))
        items.add(FavoritesComposeItem(HEADER_NO_TITLE))
        items.add(FavoritesComposeItem(SEPARATOR))

        items.add(FavoritesComposeItem(HEADER, getString(R.string.favorites_compose_row_title)))
        items.add(FavoritesComposeItem(FavoritesComposeItem.Type.TITLE, title))
        items.add(FavoritesComposeItem(SEPARATOR))

        items.add(FavoritesComposeItem(HEADER, getString(R.string.favorites_compose_row_url)))
        items.add(FavoritesComposeItem(FavoritesComposeItem.Type.URL, url))
        items.add(FavoritesComposeItem(SEPARATOR))

        items.add(FavoritesComposeItem(HEADER, getString(R.string.favorites_compose_row_notes)))
        items.add(FavoritesComposeItem(FavoritesComposeItem.Type.NOTES, notes))
        items.add(FavoritesComposeItem(SEPARATOR))

        items.add(FavoritesComposeItem(HEADER_NO_TITLE))

        // Returns a read-only copy of the list.
        return items.toList()
    }

    private fun setupEditText() {
        fun makeEditText(): EditText {
            val editText = EditText(this)
            val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(0, 8, 0, 13)
            editText.layoutParams = params
            editText.textSize = 15f
            // Single-line text with suggestions off; notesEditText adds the multi-line flag on top
            // of this.
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            return editText
        }

        // Clamp maps null or negative values to 0 and values above the limit to the limit, e.g. a
        // restored start of 50 in 20 characters of text becomes 20.
        fun Int?.clamp(to: Int) = when {
            this == null || this < 0  -> 0
            this <= to -> this
            else -> to
        }

        // Clamps both ends to the current text length, because setSelection throws on offsets
        // outside the text.
        fun EditText.setCursor(start: Int? = null, end: Int? = null) {
            val limit = this.text.count()
            this.setSelection(start.clamp(limit), end.clamp(limit))
        }

        titleEditText = makeEditText().apply {
            // The text is set before the watcher is added, so this first fill does not go through
            // onTextChanged.
            setText(title)
            addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    // Keeps title current for the back handler and for the saved state.
                    title = text?.toString()
                }
            })
        }

        notesEditText = makeEditText().apply {
            gravity = Gravity.TOP or Gravity.START
            textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            minLines = 2
            maxLines = 100

            // The OR keeps the single-line base flags and adds multi-line input.
            inputType = inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setText(notes)
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    notes = text?.toString()
                }
            })
        }

        // Puts focus and the selection back in the field recorded by editingIndex.
        val editText = when (editingIndex) {
            0 -> titleEditText
            1 -> notesEditText
            else -> null
        }
        editText?.run {
            requestFocus()
            setCursor(editingStart, editingEnd)
        }
    }

    companion object {
        /**
         * Extra keys shared by the launch and result Intents; BOOKMARK_EXTRA_BOOKMARKED is
         * private, so callers set it only through the factory methods below.
         */
        const val BOOKMARK_EXTRA_URL = "bookmark_extra_url"
        const val BOOKMARK_EXTRA_TITLE = "bookmark_extra_title"
        private const val BOOKMARK_EXTRA_BOOKMARKED = "bookmark_extra_bookmarked"
        const val BOOKMARK_EXTRA_ICON = "bookmark_extra_icon"
        const val BOOKMARK_EXTRA_DELETE = "bookmark_extra_delete"
        const val BOOKMARK_EXTRA_NOTES = "bookmark_extra_notes"
        const val TITLE_MAX_LENGTH = 100
        const val NOTES_MAX_LENGTH = 200

        /**
         * No notes extra is added, so a new bookmark starts with empty notes; the icon is added
         * only when non-null.
         */
        fun intentForNewBookmark(context: Context, url: String, title: String, icon: String?): Intent {
            return Intent(context, FavoritesComposeActivity::class.java)
                    .putExtra(BOOKMARK_EXTRA_URL, url)
                    .putExtra(BOOKMARK_EXTRA_TITLE, title)
                    .putExtra(BOOKMARK_EXTRA_BOOKMARKED, false)
                    .run {
                        icon?.let { putExtra(BOOKMARK_EXTRA_ICON, it) }
                        this
                    }
        }

        /**
         * The title extra is first set to an empty fallback and then replaced inside run whenever
         * bookmark.title is non-null.
         */
        fun intentForUpdatingBookmark(context: Context, bookmark: BookmarkItem): Intent {
            return Intent(context, FavoritesComposeActivity::class.java)
                    .putExtra(BOOKMARK_EXTRA_URL, bookmark.url)
                    .putExtra(BOOKMARK_EXTRA_TITLE, bookmark.title ?: "")
                    .putExtra(BOOKMARK_EXTRA_BOOKMARKED, true)
                    .run {
                        bookmark.icon?.let { putExtra(BOOKMARK_EXTRA_ICON, it) }
                        bookmark.title?.let { putExtra(BOOKMARK_EXTRA_TITLE, it) }
                        bookmark.notes?.let { putExtra(BOOKMARK_EXTRA_NOTES, it) }
                        this
                    }
        }

        /**
         * Every call here passes false for delete; notes that are null or empty are left out, so
         * the receiver finds no notes extra rather than an empty string.
         */
        private fun bookmarkResultIntent(delete: Boolean, url: String, title: String, icon: String?, notes: String?): Intent {
            return Intent().apply {
                putExtra(BOOKMARK_EXTRA_DELETE, delete)
                putExtra(BOOKMARK_EXTRA_URL, url)
                putExtra(BOOKMARK_EXTRA_TITLE, title)
                icon?.let { putExtra(BOOKMARK_EXTRA_ICON, it) }
                if (notes != null && notes.isNotEmpty()) {
                    putExtra(BOOKMARK_EXTRA_NOTES, notes)
                }
            }
        }
    }
}
