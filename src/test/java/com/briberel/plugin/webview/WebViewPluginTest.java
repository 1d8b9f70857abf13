/*
 * Drives WebViewPlugin under Robolectric against the UnityPlayer stub. setUp builds the activity,
 * resets the static layout and the recorded Unity messages, inits a plugin named "Web", and takes
 * the WebView it puts over the content view. The tests idle the main looper after plugin calls
 * before checking the view. One test loads pages, script and data, then sets margins and
 * visibility, clears cookies and destroys the plugin; one posts a form to a local HTTP server; one
 * checks the client's link handling and what reaches Unity.
 */
package com.briberel.plugin.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.briberel.plugin.Host;
import com.briberel.plugin.MainActivity;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest
{
	private MainActivity mActivity;
	private WebViewPlugin mPlugin;
	private WebView mWebView;

	@Before
	public void setUp()
	{
		// The message list is static, so without clearing it the exact list compared in the last
		// test would also hold earlier tests' messages.
		UnityPlayer.messages.clear();
		mActivity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		// The layout is kept in a static for the process' one game activity; each test is a new process.
		ReflectionHelpers.setStaticField( WebViewPlugin.class, "_layout", null );
		mPlugin = new WebViewPlugin();
		mPlugin.init( "Web" );
		// Runs whatever init left on the main thread, so the lookups below find the layout and its
		// WebView.
		idle();
		ViewGroup content = mActivity.findViewById( android.R.id.content );
		// The newest child of the content view is taken as the plugin's layout, and its last child
		// as the WebView; a view added after init would break these lookups.
		FrameLayout layout = (FrameLayout) content.getChildAt( content.getChildCount() - 1 );
		mWebView = (WebView) layout.getChildAt( layout.getChildCount() - 1 );
	}

	private static void idle()
	{
		// Robolectric's main looper runs posted work only when idled, so the tests call this
		// before each check.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void webViewOverTheGameLoadsShowsAndGoes()
	{
		// A fresh WebView starts hidden, before any setVisibility call.
		assertEquals( View.GONE, mWebView.getVisibility() );
		assertFalse( mWebView.getSettings().getAllowUniversalAccessFromFileURLs() );
		mPlugin.loadURL( "https://example.com/news", "" );
		idle();
		assertEquals( "https://example.com/news", mPlugin.getURL() );
		mPlugin.evaluateJS( "show(1)" );
		idle();
		// Script is expected to reach the WebView as a "javascript:" URL load.
		assertEquals( "javascript:show(1)", shadowOf( mWebView ).getLastLoadedUrl() );
		mPlugin.loadData( "file:///android_asset/", "<p>hi</p>", "text/html", "UTF-8" );
		idle();
		assertEquals( "<p>hi</p>", shadowOf( mWebView ).getLastLoadDataWithBaseURL().data );

		mPlugin.setMargins( 10, 20, 30, 40 );
		mPlugin.setVisibility( true );
		idle();
		// The second of the four margins, 20, is expected as the top margin.
		assertEquals( 20, ( (FrameLayout.LayoutParams) mWebView.getLayoutParams() ).topMargin );
		assertEquals( View.VISIBLE, mWebView.getVisibility() );
		// Robolectric's WebView takes no focus itself; the layout over the game does.
		assertTrue( ( (View) mWebView.getParent() ).hasFocus() );
		mPlugin.setVisibility( false );
		idle();
		assertEquals( View.GONE, mWebView.getVisibility() );

		CookieManager.getInstance().setCookie( "https://example.com", "session=1" );
		mPlugin.deleteAllCookies();
		// No idle comes before this check, so cookie deletion is expected to take effect at once.
		assertNull( CookieManager.getInstance().getCookie( "https://example.com" ) );

		mPlugin.destroy();
		idle();
		// After destroy the WebView is detached and getURL gives an empty string, not null.
		assertNull( mWebView.getParent() );
		assertEquals( "", mPlugin.getURL() );
	}

	@Test
	public void postDataIsSentAndTheAnswerShown() throws Exception
	{
		// Port 0 lets the system pick a free port, read back below.
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/form", exchange -> {
			// Echoes the request body inside <p>, so the shown page holds exactly the form body
			// the plugin sent.
			byte[] body = ( "<p>" + new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) + "</p>" ).getBytes( StandardCharsets.UTF_8 );
			exchange.sendResponseHeaders( 200, body.length );
			try( OutputStream out = exchange.getResponseBody() )
			{
				out.write( body );
			}
		} );
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/form";
			mPlugin.loadURL( url, "a=1&b=x y" );
			// Waits until the server's answer is shown through loadDataWithBaseURL, with the form
			// URL as base.
			Host.await( () -> shadowOf( mWebView ).getLastLoadDataWithBaseURL() != null );
			ShadowWebView.LoadDataWithBaseURL shown = shadowOf( mWebView ).getLastLoadDataWithBaseURL();
			assertEquals( url, shown.baseUrl );
			// The space is form-encoded as '+', while the '&' and '=' separators are kept.
			assertEquals( "<p>a=1&b=x+y</p>", shown.data );

			// Empty fields and values that hold '=' are sent as given.
			mPlugin.loadURL( url, "c=&d&t=YQ==" );
			// Compares by reference with the first record, so it waits for a new load.
			Host.await( () -> shadowOf( mWebView ).getLastLoadDataWithBaseURL() != shown );
			// "t=YQ==" is split at its first '=', so only the value's two '=' become %3D; "d",
			// without '=', is sent bare.
			assertEquals( "<p>c=&d&t=YQ%3D%3D</p>", shadowOf( mWebView ).getLastLoadDataWithBaseURL().data );
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop( 0 );
		}
	}

	@Test
	public void otherAppLinksLeaveAndErrorsAndJavaScriptReachUnity()
	{
		WebViewPluginClient client = (WebViewPluginClient) shadowOf( mWebView ).getWebViewClient();
		// An https link stays in the WebView, while a market link is handled by starting an
		// ACTION_VIEW intent.
		assertFalse( client.shouldOverrideUrlLoading( mWebView, "https://example.com/next" ) );
		assertTrue( client.shouldOverrideUrlLoading( mWebView, "market://details?id=com.example" ) );
		Intent started = shadowOf( mActivity.getApplication() ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, started.getAction() );
		assertEquals( "market://details?id=com.example", started.getDataString() );

		client.onReceivedError( mWebView, -2, "host lookup", "https://example.com/next" );
		( (WebViewPluginInterface) shadowOf( mWebView ).getJavascriptInterface( "Unity" ) ).call( "closed" );
		// Both messages go to the game object named in init, in call order.
		assertEquals( Arrays.asList( "Web.CallFromError(-2)", "Web.CallFromJS(closed)" ), UnityPlayer.messages );
	}
}
