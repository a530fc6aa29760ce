/*
 * Shows one MiscItem on its own screen. The companion intent() packs the item as a parcelable
 * extra, and onCreate reads it back to set the toolbar title from its title and the text view from
 * its desc. If the extra is missing or not a MiscItem, nothing is set, so the toolbar gets no back
 * button.
 */
package jp.co.dorrivex.hobonichiapp.misc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI
import jp.co.dorrivex.hobonichiapp.commonui.MiscItem

class MiscTextViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_misc_text_view)
        CommonUI.changeStatusBarColor(this, window)

        // The safe cast gives null for an absent or differently typed extra, which skips the whole
        // block below instead of throwing.
        val textViewExtra = intent.getParcelableExtra<Parcelable>(TEXT_VIEW_EXTRA) as? MiscItem

        textViewExtra?.run item@{
            findViewById<Toolbar>(R.id.misc_toolbar).run {
                // The this@item label picks the MiscItem's title, because a bare title here would
                // mean the toolbar's own.
                title = this@item.title
                setNavigationIcon(R.drawable.go_back)
                setNavigationOnClickListener {
                    finish()
                }
            }

            (findViewById<View>(R.id.misc_text_view) as? TextView)?.run {
                text = desc
            }
        }
    }

    companion object {
        private const val TEXT_VIEW_EXTRA = "text_view"

        fun intent(context: Context, item: MiscItem) = Intent(
                context,
                MiscTextViewActivity::class.java
        ).putExtra(TEXT_VIEW_EXTRA, item)
    }
}
