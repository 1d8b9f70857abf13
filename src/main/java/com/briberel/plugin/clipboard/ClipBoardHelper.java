/*
 * Wraps the system clipboard for plain-text copy and paste. init must run first to cache the
 * ClipboardManager in the static field. After that, setText replaces the primary clip with one
 * text item and getText reads the first item back.
 */
package com.briberel.plugin.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipBoardHelper {
	private static ClipboardManager _cm = null;
	
	@SuppressWarnings("deprecation")
	public static void init(Context context){
		_cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);  
	}
	
	public static void setText(String text){
		@SuppressWarnings("deprecation")
		ClipData.Item item = new ClipData.Item(text);
		String[] mimeType = {ClipDescription.MIMETYPE_TEXT_PLAIN};
		ClipData cd = new ClipData(new ClipDescription("text_data", mimeType), item);
		_cm.setPrimaryClip(cd);  
	}
	
	public static String getText(){
		ClipData cd = _cm.getPrimaryClip();
		if(cd == null)
			return "";
		ClipData.Item item = cd.getItemAt(0);
		// When there is no clip at all the result is an empty string, but when the first item
		// carries no text it is null.
		return item.getText() == null ? null : item.getText().toString();

	}
}
