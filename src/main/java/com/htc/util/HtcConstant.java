/*
 * Shared constants: a channel cap, a hidden download directory under external storage, and pixel
 * size bounds for images and icons.
 */
package com.htc.util;

import android.os.Environment;

public class HtcConstant {
    public static final int CHANNEL_MAX = 30;
    public static final String NEWS_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getPath() + "/.htcnews"; 

    public static final int  IMAGE_MAX_WIDTH = 165;
    public static final int  IMAGE_MAX_HEIGHT = 146;
    public static final int  ICON_MAX_WIDTH = 72;
    public static final int  ICON_MAX_HEIGHT = 72;

}
