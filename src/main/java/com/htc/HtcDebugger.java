/*
 * Static helpers that write to the Android debug log while Eng is true.
 */
package com.htc;

public class HtcDebugger {
	private static boolean Eng = true;
	private static final String TAG_ENG = "HtcDebugger_Eng";

	public static void Say_Eng(String tag_Eng, String text) {
		if (Eng) {
			android.util.Log.d(tag_Eng, text);
		}
	}
	
	public static void Say_Eng(String text) {
		if (Eng) {
			android.util.Log.d(TAG_ENG, text);
		}
	}
}
