/*
 * Gates Logcat output on a native check. The static initializer loads the AndroidSystemPlugin
 * library so that isDebugMode can be bound. Each log helper writes under one shared tag only when
 * that check returns true.
 */
package com.briberel.plugin.util;

import android.util.Log;

public class DebugUtils {
	//ネイティブライブラリの読み込み
	static {
		System.loadLibrary("AndroidSystemPlugin");
	}

	//Debugビルドかどうかの判定
	public static native boolean isDebugMode();

	//ログ出力用タグ
	private static final String DEBUG_TAG = "BRIBEREL.Inc JavaLayer.";

	//デバッグログ表示
	public static void logD(final String msg) {
		if ( isDebugMode() ) {
			Log.d(DEBUG_TAG, msg);
		}
	}

	//ワーニングログ表示
	public static void logW(final String msg) {
		if ( isDebugMode() ) {
			Log.w(DEBUG_TAG, msg);
		}
	}

	//エラーログ表示
	public static void logE(final String msg) {
		if ( isDebugMode() ) {
			Log.e(DEBUG_TAG, msg);
		}
	}

}
