/*
 * Keeps navigation to file, http and https URLs inside the WebView and hands any other scheme to
 * an outside app through ACTION_VIEW. A cancelable spinner dialog appears when a page starts and
 * is dismissed when the page finishes or fails. Load errors are reported to the Unity game object
 * as CallFromError with the error code, and WebViewPlugin.destroy also calls dismissProgress.
 */
package com.briberel.plugin.webview;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briberel.plugin.util.DebugUtils;
import com.unity3d.player.UnityPlayer;

class WebViewPluginClient extends WebViewClient {

	private ProgressDialog _progress = null;

	private String _gameObjectName;

	public WebViewPluginClient(final String gameObjectName) {
		DebugUtils.logD("WebViewPluginClient constructor");

		_gameObjectName = gameObjectName;
		_progress = null;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		//戻り値がtrueの場合は他のアプリで処理済み・falseの場合はWebView内で読み込む
		boolean ret = false;

		//ローカルファイル、HTTPでダウンロードしたHTMLファイル、HTTPSでダウンロードしたHTMLファイルは自身のアプリ内で読み込む
		//その他のファイルは(URI,Google等)はWebViewアプリ以外で読み込む
		if (!url.startsWith("file:") && !url.startsWith("http:") && !url.startsWith("https:")) {
			//WebViewをストップしてからIntentでWebViewアプリ以外に飛ぶ
			view.stopLoading();

			//WebViewアプリ以外に飛ばす
			try {
				// Returning true tells the WebView the URL is handled. If no activity can open it,
				// the exception is swallowed and false is returned instead.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				view.getContext().startActivity(intent);
				ret = true;
			}
			catch (Exception e) {

			}
		}
		else {
			DebugUtils.logD("WebViewPluginClient shouldOverrideUrlLoading:url=" + url + " title=" + view.getTitle());
		}

		return ret;
	}

	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		DebugUtils.logD("WebViewPluginClient onPageStarted:url=" + url + " title=" + view.getTitle());
		super.onPageStarted(view, url, favicon);
		// Only one dialog exists at a time, so redirects or repeated page starts while it is
		// showing do not add another.
		if (_progress == null) {
			_progress = new ProgressDialog(view.getContext());
			_progress.setMessage("Loading...");
			_progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// If the user cancels the dialog, the field still refers to it until the next finish
			// or error, so no new dialog appears in the meantime.
			_progress.setCancelable(true);
			_progress.setCanceledOnTouchOutside(true);
			_progress.show();
		}
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		DebugUtils.logD("WebViewPluginClient onPageFinished:url=" + url + " title=" + view.getTitle());
		super.onPageFinished(view, url);
		dismissProgress();
	}

	@Override
	public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		DebugUtils.logD("WebViewPluginClient onReceivedError:code=" + String.valueOf(errorCode) + " description=" + description + " failingUrl=" + failingUrl);
		dismissProgress();
		// Unity receives the numeric code as a string; for example, code -2 arrives as "-2".
		UnityPlayer.UnitySendMessage(_gameObjectName, "CallFromError", String.valueOf(errorCode));
	}

	public void dismissProgress() {
		if (_progress != null) {
			_progress.dismiss();
			// Clearing the field lets the next page start show a fresh dialog.
			_progress = null;
		}

	}
}
