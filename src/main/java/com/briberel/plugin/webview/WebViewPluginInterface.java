/*
 * Exposed to page JavaScript by WebViewPlugin as the object named Unity. Its one annotated method
 * forwards any string from the page to the Unity game object as a CallFromJS message.
 */
package com.briberel.plugin.webview;

import android.webkit.JavascriptInterface;

import com.briberel.plugin.util.DebugUtils;
import com.unity3d.player.UnityPlayer;

class WebViewPluginInterface {

	private String _gameObjectName;

	public WebViewPluginInterface(final String gameObjectName) {
		DebugUtils.logD("WebViewPluginInterface constructor");
		_gameObjectName = gameObjectName;
	}

    @JavascriptInterface
    public void call(String message) {
		DebugUtils.logD("WebViewPluginInterface call : message=" + message);
        UnityPlayer.UnitySendMessage(_gameObjectName, "CallFromJS", message);
    }
}
