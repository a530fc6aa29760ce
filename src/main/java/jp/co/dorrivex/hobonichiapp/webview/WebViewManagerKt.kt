@file:JvmName("WebViewManagerKt")

package jp.co.dorrivex.hobonichiapp.webview

import io.reactivex.Completable
import io.reactivex.Observable

/**
 * ライフサイクルに合わせて Completable のストリームを終了させるための拡張関数
 *
 * [WebViewManager.Delegate.bindCompletableToLifeCycle] を呼び出すショートカットのような処理
 */
fun Completable.bindToLifeCycleByWebViewManagerDelegate(delegate: WebViewManager.Delegate): Completable
        = delegate.bindCompletableToLifeCycle(this)

/**
 * ライフサイクルに合わせて Observable のストリームを終了させるための拡張関数
 *
 * [WebViewManager.Delegate.bindObservableToLifeCycle] を呼び出すショートカットのような処理
 */
fun <T> Observable<T>.bindToLifeCycleByWebViewManagerDelegate(delegate: WebViewManager.Delegate): Observable<T>
        = delegate.bindObservableToLifeCycle(this)
