/*
 * Static string helpers for date formatting, a character-range check and null-or-empty handling.
 */
package com.android.util;

import java.text.SimpleDateFormat;

/**
 * 工具类，该类提供一些用于进行基本的字符串操作。
 */
public class TextUtil {
	private static final String mDateFormat="yyyy-MM-dd HH:mm";
	private static final SimpleDateFormat dateFormat=new SimpleDateFormat();
	public static String formatDatetime(long datetime){
		dateFormat.applyPattern(mDateFormat);
		return dateFormat.format(datetime);
	}
	public static boolean isASCII(String value){
		for (int i = 0; i < value.length(); i++) { 
			//是否存在汉字  	
	        int code = value.charAt(i); 
	        // Any char above 255, outside Latin-1, fails; accented Latin letters such as 'é' (233)
	        // still pass.
	        if (code > 255) 
	            return false; 
		}
		return true;
	}
	public static String replaceInvalidChars(String value){
		// Null or empty gives ""; otherwise each DEL character (127) becomes a space.
		return ((value==null)||(value.length()<=0))?"":value.replace((char) 127, ' ');
	}
	public static boolean isEmpty(String string){
		return (string==null)||(string.length()<=0);
	}
}
