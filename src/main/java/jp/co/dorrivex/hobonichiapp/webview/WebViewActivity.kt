/*
 * Hosts one web page full screen. onCreate takes the URL extra and hands the views and itself to a
 * WebViewManager. The manager then calls back through the Delegate methods for saved state,
 * lifecycle binding, starting activities and going home. The activity forwards resume, pause,
 * destroy, activity results and the back key to that manager. The manager's page state lives in
 * webViewState, which survives re-creation through the instance-state bundle.
 */
package jp.co.dorrivex.hobonichiapp.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

import androidx.appcompat.widget.Toolbar

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.trello.rxlifecycle2.kotlin.bindToLifecycle

import io.reactivex.Completable
import io.reactivex.Observable

import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.commonui.CommonUI

/**
 * A web page on its own screen, run by a WebViewManager as WebViewFragment runs one in a tab.
 * Going home finishes it with webViewResultIntent(true), which MainActivity reads.
 */
open class WebViewActivity : RxAppCompatActivity(), WebViewManager.Delegate {

    private val manager = WebViewManager()
    private var webViewState: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_web_view)
        CommonUI.changeStatusBarColor(this, window)

        // Read before the manager is set up, so anything it asks of getWebViewState already
        // includes the state saved before re-creation.
        webViewState = savedInstanceState?.getBundle(WEB_VIEW_STATE_KEY)

        val toolbar = findViewById<Toolbar>(R.id.fragment_web_view_toolbar)
        // Without a URL the activity finishes and onCreate returns. The manager is then never set
        // up, and the toolbar gets no back icon.
        val url = intent.getStringExtra(WebViewManager.WEB_VIEW_EXTRA_URL) ?: return finish()
        manager.onViewCreated(this, url, findViewById(R.id.fragment_web_view),
                findViewById(R.id.fragment_web_view_progress_bar), toolbar,
                findViewById(R.id.fragment_web_view_app_bar_layout), findViewById(R.id.swipe_refresh), this)

        toolbar.setNavigationIcon(R.drawable.go_back)
        toolbar.setNavigationOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        manager.onResume()
    }

    override fun onPause() {
        // The manager pauses before the activity and resumes after it, so its work stays inside
        // the activity's resumed span.
        manager.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(WEB_VIEW_STATE_KEY, webViewState)
    }

    override fun onDestroy() {
        manager.onDestroyView()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        manager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back steps through the page's history while the manager can go back; only after that
        // does the activity handle the key and finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && manager.goBackIfCan()) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun getWebViewState(): Bundle? = webViewState

    override fun putWebViewState(state: Bundle?) {
        webViewState = state
    }

    override fun gotoHome() {
        // RESULT_CANCELED is still sent; the caller tells a home request apart by the true flag in
        // the intent.
        setResult(Activity.RESULT_CANCELED, WebViewManager.webViewResultIntent(true))
        finish()
    }

    override fun <T : Any> bindObservableToLifeCycle(observable: Observable<T>): Observable<T> =
            observable.bindToLifecycle(this)

    override fun bindCompletableToLifeCycle(completable: Completable): Completable =
            completable.bindToLifecycle(this)

    override fun startActivityForResultFromWebViewManager(intent: Intent, requestCode: Int) {
        startActivityForResult(intent, requestCode)
    }

    companion object {
        private const val WEB_VIEW_STATE_KEY = "web_view_state"

        fun intent(context: Context, url: String): Intent =
                Intent(context, WebViewActivity::class.java)
                        .putExtra(WebViewManager.WEB_VIEW_EXTRA_URL, url)
    }
}
