/*
 * Runs the first-run guide. A fresh start draws the tabs in guide style with a terms button and a
 * start button; starting records that the guide was seen and moves on to sign-up. When the guide
 * was already seen, no layout is set and only the sign-up step runs. A user who is already signed
 * in, or any sign-in or registration result, ends the guide with RESULT_OK and a true guide
 * result. Backing out leaves the default cancelled, false result.
 */
package jp.co.dorrivex.hobonichiapp.guide

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.tabs.TabLayout

import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountManager
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI
import jp.co.dorrivex.hobonichiapp.main.DorrivexApp
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import jp.co.dorrivex.hobonichiapp.main.TabFragmentPagerAdapter
import jp.co.dorrivex.hobonichiapp.preferences.Preference
import jp.co.dorrivex.hobonichiapp.setupTab

/**
 * First-run guide: shows the tabs in guide style, links the terms that starting agrees to, then
 * offers sign-up. Once the application guide is done, only the sign-up offer is left.
 * MainActivity is answered with guideResultIntent: false when the user leaves without starting.
 */
class GuideActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first, so that leaving by back at any point reports false to MainActivity;
        // finishGuide replaces it.
        setResult(Activity.RESULT_CANCELED, MainActivity.guideResultIntent(false))

        if (Preference.applicationGuideOnceLaunched) {
            // Only on a first creation: after re-creation the sign-up step is not started again.
            if (savedInstanceState == null) offerSignUp()
            return
        }

        setContentView(R.layout.activity_guide)
        CommonUI.changeStatusBarColor(this, window)

        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        for (tabIndex in TabFragmentPagerAdapter.TabIndex.values()) {
            tabLayout.addTab(tabLayout.newTab())
            setupTab(tabLayout, tabIndex, isGuide = true)
        }

        findViewById<Button>(R.id.agreement_button).setOnClickListener {
            startActivity(AgreementWebViewActivity.intent(this, AGREEMENT_URL))
        }
        findViewById<Button>(R.id.start_button).setOnClickListener {
            Preference.applicationGuideOnceLaunched = true
            offerSignUp()
        }
    }

    private fun offerSignUp() {
        if (AccountManager.isSignedIn) {
            finishGuide()
        } else {
            AccountManager.launchLoginIfNeeded(this, isRegistration = true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Either request code finishes the guide whatever resultCode says, so a cancelled sign-up
        // also ends it with true.
        if (requestCode == DorrivexApp.RequestCode.REGISTRATION.rawValue ||
                requestCode == DorrivexApp.RequestCode.SIGN_IN.rawValue) {
            finishGuide()
        }
    }

    private fun finishGuide() {
        setResult(Activity.RESULT_OK, MainActivity.guideResultIntent(true))
        finish()
    }

    companion object {
        private const val AGREEMENT_URL = "https://www.diary-maker.example/app/terms/index.html"

        fun intent(context: Context): Intent = Intent(context, GuideActivity::class.java)
    }
}
