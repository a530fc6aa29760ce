/*
 * Hosts a WebView screen whose loading, progress, toolbar, pull-to-refresh and back navigation are
 * all handled by a WebViewManager, while the fragment passes on lifecycle callbacks and activity
 * results. In turn it serves as the manager's Delegate: it starts activities for it, keeps its
 * WebView state Bundle, ties its Rx streams to the fragment lifecycle and sends it home. Both the
 * start URL and the saved WebView state are Pikkel-backed properties, so they are written out in
 * onSaveInstanceState and read back in onCreate, which keeps them across recreation such as a
 * rotation.
 */
package jp.co.dorrivex.hobonichiapp.webview

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.google.android.material.appbar.AppBarLayout
import com.trello.rxlifecycle2.components.support.RxFragment
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import io.reactivex.Completable
import io.reactivex.Observable
import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.main.MainActivity
import kotlin.properties.ReadWriteProperty

/**
 * WebView用のFragment
 */
open class WebViewFragment : RxFragment(), WebViewManager.Delegate, Pikkel {


    companion object {

        /**
         * 指定したURLのみを表示させるインスタンスを生成する
         *
         * @param url 表示するURL
         */
        fun getInstance(url: String): WebViewFragment {
            // The URL goes into Pikkel state, not into fragment arguments, so it survives
            // recreation only through the saved instance state.
            return WebViewFragment().also {
                it.initialUrl = url
            }
        }
    }

    /**
     * Every `state(...)` property below is backed by this delegate, which must exist before those
     * properties are initialised.
     */
    private val pikkelDelegate = PikkelDelegate()
    /**
     * Each fragment instance owns one manager, which is never replaced, and passes it every
     * lifecycle call.
     */
    private val manager = WebViewManager()

    /**
     * The manager writes this through putWebViewState and reads it back through getWebViewState
     * after the fragment is recreated.
     */
    private var managerWebViewState: Bundle? by state(null)  // WebView.saveState(outState)やrestoreState()用のState情報
    protected var initialUrl: String? by state(null)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 画面向き変更などのライフサイクルの変更に対応するためのコード
        restoreInstanceState(savedInstanceState)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Every ID must exist in `fragment_web_view`, or the manager fails as soon as the view is
        // created.
        val webView = view.findViewById<WebView>(R.id.fragment_web_view)
        val progressBar = view.findViewById<ProgressBar>(R.id.fragment_web_view_progress_bar)
        val toolbar = view.findViewById<Toolbar>(R.id.fragment_web_view_toolbar)
        val appBarLayout = view.findViewById<AppBarLayout>(R.id.fragment_web_view_app_bar_layout)
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)

        // initialUrlが未設定の場合は何もしない
        val url = initialUrl ?: return
        // `activity!!` throws if the fragment is not attached. The manager receives every view
        // together with this fragment as its Delegate.
        manager.onViewCreated(activity!!, url, webView, progressBar, toolbar, appBarLayout, swipeRefreshLayout, this)
    }


    override fun onResume() {
        super.onResume()
        manager.onResume()
    }


    override fun onPause() {
        // The manager is paused before super.onPause, the reverse of onResume, where it resumes
        // after super.
        manager.onPause()
        super.onPause()
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // 画面向き変更などのライフサイクルの変更に対応するためのコード
        saveInstanceState(outState)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        manager.onDestroyView()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        manager.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * M:WebViewManager.Delegate
     *
     * WebViewManagerの代わりにstartActivityForResultを呼ぶ
     */
    override fun startActivityForResultFromWebViewManager(intent: Intent, requestCode: Int) {
        startActivityForResult(intent, requestCode)
    }


    /**
     * M:WebViewManager.Delegate
     *
     * 現在のWebViewManagerが持つWebViewのStateを取り出す
     */
    override fun getWebViewState(): Bundle? {
        return managerWebViewState
    }


    /**
     * M:WebViewManager.Delegate
     *
     * WebViewManagerが持つWebViewのStateを保存する
     */
    override fun putWebViewState(state: Bundle?) {
        // This only updates the Pikkel property, and the Bundle reaches outState at the next
        // onSaveInstanceState.
        managerWebViewState = state
    }


    /**
     * M:WebViewManager.Delegate
     */
    override fun gotoHome() {
        // MainActivity上にある場合のみホームへ戻る
        val mainActivity = activity as? MainActivity
        // In any other host activity this call does nothing.
        mainActivity?.gotoHome()
    }


    fun resetOrUpdateWebView() {
        manager.resetOrUpdateWebView()
    }


    /**
     * With the default null argument, the manager's update URL is set to null.
     */
    fun setUpdateURL(url: String? = null) {
        manager.setUpdateUrl(url)
    }


    /**
     * @return 実際にWebViewの{戻る}処理が行われればtrue、そうでなければfalseを返す
     */
    fun goBackIfCan(): Boolean {
        return manager.goBackIfCan()
    }


    /**
     * M:WebViewManager.Delegate
     */
    override fun bindCompletableToLifeCycle(completable: Completable): Completable {
        // RxLifecycle ends the stream at the lifecycle event that matches the one during which it
        // was bound.
        return completable.bindToLifecycle(this)
    }


    /**
     * M:WebViewManager.Delegate
     */
    override fun <T : Any> bindObservableToLifeCycle(observable: Observable<T>): Observable<T> {
        return observable.bindToLifecycle(this)
    }


    /**
     * I:Pikkel
     */
    override fun getPikkelBundle(): Bundle? = pikkelDelegate.getPikkelBundle()
    override fun restoreInstanceState(savedInstanceState: Bundle?) = pikkelDelegate.restoreInstanceState(savedInstanceState)
    override fun saveInstanceState(outState: Bundle) = pikkelDelegate.saveInstanceState(outState)
    /**
     * Any property declared with `by state(initial)` begins with `initial` and is then saved and
     * restored through pikkelDelegate.
     */
    override fun <T> state(initial: T): ReadWriteProperty<Pikkel, T> = pikkelDelegate.state(initial)
}
