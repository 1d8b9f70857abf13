/*
 * Lets Unity script drive one overlay WebView. init creates the view hidden inside a full-screen
 * FrameLayout added once to the current Unity activity, and every other call posts its work to the
 * UI thread where _WebView is used. A plain URL loads directly, while a non-empty post string is
 * sent by PostTask on a background thread and its response body is rendered as HTML. Page events
 * reach Unity through WebViewPluginClient and page JavaScript through WebViewPluginInterface, both
 * keyed by the game object name given to init. Calls that run before init's Runnable, or after
 * destroy, find _WebView null and do nothing.
 */
package com.briberel.plugin.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.briberel.plugin.util.DebugUtils;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class WebViewPlugin {
	/**
	 * These flags hide the navigation and status bars in sticky immersive mode;
	 * getViewVisibilitySettings applies them only on KitKat and later.
	 */
	private static final int COMMON_VIEW_SETTINGS_KITKAT = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	/**
	 * Because this field is static, the layout outlives destroy, and later plugin instances add
	 * their WebView to the same container rather than adding new layouts to the activity.
	 */
	private static FrameLayout _layout = null;
	private WebView _WebView = null;
	
	private WebViewPluginClient _Client = null;
	/**
	 * Holds the current POST request; it is replaced on each loadURL call that carries post data
	 * and is cancelled on destroy.
	 */
	private PostTask _PostTask = null;

	public WebViewPlugin() {
		//オブジェクト作成
		DebugUtils.logD("WebViewPlugin constructor");
	}

	@SuppressLint("setJavaScriptEnabled")
	public void init(final String gameObjectName) {
		//初期化開始
		DebugUtils.logD("WebViewPlugin init");
		
		//UIスレッド上で実行する
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				_WebView = new WebView(activity);
				// The view starts hidden, and setVisibility(true) is needed to show it.
				setWebViewVisibility(View.GONE); //表示はfalseにしておく
				_WebView.setBackgroundColor(Color.TRANSPARENT); //背景色を暗黙的透過に
				_WebView.setFocusable(true); //フォーカスできるように
				_WebView.setFocusableInTouchMode(true); //タッチ/クリックに反応するように
				_WebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); //オーバーレイで表示
				
				//初めて追加するときは作成
				if (_layout == null) {
					// The layout is created only on the first init and is added to the activity's
					// content view once across all plugin instances.
					_layout = new FrameLayout(activity);
					activity.addContentView(_layout, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
					_layout.setFocusable(true); //フォーカスできるように
					_layout.setFocusableInTouchMode(true); //タッチ/クリックに反応するように
				}

				//全画面で表示
				_layout.addView(_WebView, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT,
						Gravity.NO_GRAVITY));
				
				//WebViewClientをセットしてURLの読み込みやエラー・受信イベント時に既定端末ブラウザに飛ばない様に
				_WebView.setWebChromeClient(new WebChromeClient());
				// The client is kept in a field so that destroy can dismiss its progress dialog.
				_Client = new WebViewPluginClient(gameObjectName);
				_WebView.setWebViewClient(_Client);
				// Page JavaScript reaches Unity by calling Unity.call(message).
				_WebView.addJavascriptInterface(new WebViewPluginInterface(gameObjectName), "Unity");
				//初期設定
				WebSettings settings = _WebView.getSettings();
				//ズーム無効に
				settings.setSupportZoom(false);
				//JavaScript有効に
				settings.setJavaScriptEnabled(true);
				//ローカルファイルから他オリジンへのアクセスは許可しない
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					DebugUtils.logD("WebViewPlugin Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
					settings.setAllowUniversalAccessFromFileURLs(false);
				}
				
				//キャッシュ設定
				settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				
				DebugUtils.logD("WebViewPlugin init end");
			}
		});
	}

	public void destroy() {
		DebugUtils.logD("WebViewPlugin destroy");
		//UIスレッド上で実行する
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				DebugUtils.logD("WebViewPlugin destroy Begin");
				// ２つあるので２つとも消す
				if (_WebView != null) {
					// Loading is stopped and the dialog dismissed while the client is still
					// attached; then the clients are cleared, the view is removed from the shared
					// layout, and only then is it destroyed.
					_WebView.stopLoading();
					if(_Client != null) {
						_Client.dismissProgress();
						_Client = null;
					}
					if(null != _PostTask)
					{
						_PostTask.cancel(true);
						_PostTask = null;
					}
					_WebView.setWebChromeClient(null);
					_WebView.setWebViewClient(null);
					_layout.removeView(_WebView);
					_WebView.destroy();
					_WebView = null;
				}
				
			}
		});

	}

	public void loadURL(final String url, final String postStr) {
		DebugUtils.logD("WebViewPlugin loadURL");
		//UIスレッド上で実行する

		final Activity activity = UnityPlayer.currentActivity;
		
		// POSTデータがある場合
		if(null != postStr && 0 != postStr.length())
		{
			// A non-null, non-empty post string goes to PostTask, while null or empty loads the
			// URL directly below.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					DebugUtils.logD("WebViewPlugin loadURL Begin postStr");
					if (_WebView != null) {
						if(null != _PostTask)
						{
							// Cancelling the old task keeps its stale response from replacing the
							// newer page, because onPostExecute checks isCancelled.
							_PostTask.cancel(true);
						}
						// The task captures the current WebView, so its result goes to this view
						// even if the field changes later.
						_PostTask = new PostTask(url, postStr, _WebView);
						_PostTask.execute();
					}
				}
			});
		}
		// POSTデータがない場合
		else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					DebugUtils.logD("WebViewPlugin loadURL Begin");
					if (_WebView != null) {
						_WebView.loadUrl(url);
					}
				}
			});
		}
	}

	public void evaluateJS(final String js) {
		DebugUtils.logD("WebViewPlugin evaluateJS");
		//UIスレッド上で実行する
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (_WebView != null) {
					// The javascript: scheme runs js in the current page, and any result is
					// discarded.
					_WebView.loadUrl("javascript:" + js);
				}
			}
		});

	}
	
	public String getURL() {
		DebugUtils.logD("WebViewPlugin getURL");
		String currentUrl = "";
		
		if (_WebView == null) {
			return currentUrl;
		}

		//WebViewはUIスレッド上で読む
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			public String call() {
				return _WebView.getUrl();
			}
		});
		// runOnUiThread runs the task at once when already on the UI thread and otherwise queues
		// it; get then blocks the caller until the task has run.
		UnityPlayer.currentActivity.runOnUiThread(task);
		try {
			// On any exception, including one thrown inside the Callable, currentUrl stays the
			// empty string.
			currentUrl = task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		DebugUtils.logD("WebViewPlugin getURL:" + currentUrl);
		return currentUrl;
	}
	
	public void deleteAllCookies(){
		DebugUtils.logD("WebViewPlugin deleteAllCookies");
		//Android のAPIバージョン判定
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().removeAllCookie(); // API 21 未満の時に呼ばれる
		} else {
			CookieManager.getInstance().removeAllCookies(
					new ValueCallback<Boolean>() {
						@Override
						public void onReceiveValue(Boolean value) {
							DebugUtils.logD("WebViewPlugin deleteAllCookies() onReceiveValue="
									+ value);
							// API 21 以上の時に呼ばれる
						}
					}
				);
		}
	}
	
	public void loadData(final String url, final String data, final String mimeType, final String encoding){
		DebugUtils.logD("WebViewPlugin loadData");
		//UIスレッド上で実行する
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (_WebView != null) {
					// url serves both as the base for resolving relative links and as the history
					// URL.
					_WebView.loadDataWithBaseURL(url, data, mimeType, encoding, url);
				}
			}
		});

	}

	public void setMargins(final int left, final int top, final int right,
			final int bottom) {
		DebugUtils.logD("WebViewPlugin setMargins");

		// The parameters are built on the calling thread, and only applying them needs the UI
		// thread. Margins are in pixels; for example, top 100 leaves a 100-pixel strip above the
		// page.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT,
				Gravity.NO_GRAVITY);
		params.setMargins(left, top, right, bottom);

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				DebugUtils.logD("WebViewPlugin setMargins Begin");
				if (_WebView != null) {
					_WebView.setLayoutParams(params);
				}
			}
		});
	}

	public void setVisibility(final boolean visibility) {
		DebugUtils.logD("WebViewPlugin setVisibility");
		//UIスレッド上で実行する
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				DebugUtils.logD("WebViewPlugin setVisibility : "
						+ (visibility ? "True" : "False"));
				if (_WebView != null) {
					if (visibility) {
						//表示する場合はフォーカスを与える
						setWebViewVisibility(View.VISIBLE);
						// The layout takes focus before the WebView so that focus ends in the
						// page.
						_layout.requestFocus();
						_WebView.requestFocus();
					}
					else {
						setWebViewVisibility(View.GONE);
					}
				}
			}
		});

	}
	
	/**
	 * Returns the immersive flags on KitKat and later and 0 before that; with 0,
	 * setWebViewVisibility leaves the system UI untouched.
	 */
	private int getViewVisibilitySettings(){
		int viewSettings = 0;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			viewSettings |= COMMON_VIEW_SETTINGS_KITKAT;
		}
		
		return viewSettings;
	}
	
	private void setWebViewVisibility(int visible){
		if(null != _WebView){
			// WebViewの表示、非表示設定
			_WebView.setVisibility(visible);
			
			// 外部ブラウザに不要のボタンや、不要なステータスバーを表示されないようにする
			int viewSettings = getViewVisibilitySettings();
			if(0 != viewSettings){
				_WebView.setSystemUiVisibility(viewSettings);
			}
		}
	}

	/**
	 * Sends an HTTP POST on a background thread and shows the response body as HTML in the
	 * captured WebView. The status code it returns is not used by onPostExecute.
	 */
	private class PostTask extends AsyncTask<String, Integer, Integer>
	{
		private String _url="";
		private String _paramStr="";
		private String _body="";
		private WebView _webView=null;
		
		public PostTask(String url, String paramStr, WebView webView)
		{
			DebugUtils.logD("WebViewPlugin PostTask constructor");
			_url=url;
			_paramStr = paramStr;
			_webView = webView;
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			DebugUtils.logD("WebViewPlugin PostTask doInBackground");
			HttpClient httpClient= new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(_url);
			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();

			// キーと値を分離する
			String[] paramList = _paramStr.split("&");
			// Input like "a=1&b&c=x=y" yields a=1, b with a null value, and c="x=y", since the
			// split limit of 2 keeps any later "=" in the value.
			for(String param : paramList)
			{
				String[] keyVal = param.split("=", 2);
				String val = keyVal.length > 1 ? keyVal[1] : null;
				BasicNameValuePair data = new BasicNameValuePair(keyVal[0], val);
				postParams.add(data);
				DebugUtils.logD("WebViewPlugin key=" + keyVal[0] + "  val=" + val);
			}

			HttpResponse response = null;
			try
			{
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParams, HTTP.UTF_8);
				httpPost.setEntity(formEntity);
				DebugUtils.logD("WebViewPlugin URI=" + httpPost.getURI().toString());
				DebugUtils.logD("WebViewPlugin POST=" + httpPost.getParams().toString());
				response = httpClient.execute(httpPost);
				// UTF-8 is used only when the response declares no charset.
				_body = EntityUtils.toString(response.getEntity(),HTTP.UTF_8);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The connection manager is shut down on every path, which is why each task
				// creates its own client.
				httpClient.getConnectionManager().shutdown();
			}

			// 通信に失敗した場合はステータスコードなし
			if (response == null)
			{
				return 0;
			}
			return response.getStatusLine().getStatusCode();
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			DebugUtils.logD("WebViewPlugin PostTask onPostExecute");

			if (!isCancelled())
			{
				// After a failed request _body is still the empty string, so an empty page is
				// loaded.
				_webView.loadDataWithBaseURL(_url, _body, "text/html", "UTF-8", null);
			}
		}
	}
}
