/*
 * Hosts the notification settings screen. It inflates the layout, recolors the status bar, and
 * makes the toolbar's navigation icon a back button that finishes the activity. Callers build the
 * launching Intent with intent(context), which carries no extras.
 */
package jp.co.dorrivex.hobonichiapp.preferences

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI

class PreferenceNotificationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preference_notification)
        CommonUI.changeStatusBarColor(this, window)

        findViewById<Toolbar>(R.id.toolbar).run {
            setNavigationIcon(R.drawable.go_back)
            setNavigationOnClickListener {
                finish()
            }
        }
    }

    companion object {
        fun intent(context: Context) = Intent(context, PreferenceNotificationActivity::class.java)
    }
}
