/*
 * Reports on external storage: whether the card is mounted, its path, and its total and free bytes
 * read through StatFs. It also sums the bytes of files under the pre-download folder.
 * hasCacheOverload combines the card size, the configured storage percent and that folder total to
 * decide whether cached downloads have reached their share of the card.
 */
package com.velnorel.android.rss.util;

import android.os.Environment;
import android.os.StatFs;

import com.velnorel.android.rss.db.dao.Configer;

import java.io.File;

public class StorageControl {

    public static boolean existsSDCard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Returns true when the cache is at or over its limit. A missing or unmounted card also counts
     * as overloaded.
     */
    public static boolean hasCacheOverload() {
        if (!existsSDCard()) {
            return true;
        }
        // The division truncates before the multiplication. For example, a card of 16,000,000,050
        // bytes at 10 percent gives 160,000,000 × 10 = 1,600,000,000 bytes.
        long maxCacheSize = getSDCardSize() / 100 * Configer.getMaxStoragePercent();
        // the pre-download folder, not the whole card, is held to the cache limit
        long cacheSize = getCacheSize();
        if (cacheSize >= maxCacheSize) {
            return true;
        } else {
            return false;
        }
    }

    public final static long getCacheSize() {
        // This is a fixed absolute path, not one built from getSDCardPath.
        return getFileSize(new File("/sdcard/rssreader/predown/"));
    }

    /**
     * Returns 0 when no card is mounted. The block size comes back as an int, and the
     * multiplication is done in long.
     */
    private final static long getAvailableSDCardSize() {
        long avalidSpace = 0;
        if (!existsSDCard()) {
            avalidSpace = 0;
        } else {
            // 取得SDCard文件路径
            String path = getSDCardPath();
            StatFs stat = new StatFs(path);
            // 获取单个数据块的大小(Byte)
            long blockSize = stat.getBlockSize();
            // 空闲的数据块的数量
            long availableBlocks = stat.getAvailableBlocks();
            // 返回SDCard空闲大小
            avalidSpace = availableBlocks * blockSize;
        }
        return avalidSpace;
    }

    /**
     * Returns 0 when no card is mounted, which makes the limit in hasCacheOverload 0 as well.
     */
    private final static long getSDCardSize() {
        long totoalSpace = 0;
        if (!existsSDCard()) {
            totoalSpace = 0;
        } else {
            // 取得SDCard文件路径
            String path = getSDCardPath();
            StatFs stat = new StatFs(path);
            // 获取单个数据块的大小(Byte)
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            // 返回SDCard总大小
            totoalSpace = totalBlocks * blockSize;
        }
        return totoalSpace;
    }

    /**
     * Walks directories recursively and adds up file lengths only, so directory entries themselves
     * add nothing. A path that does not exist, or that is neither a file nor a directory, counts
     * as 0.
     */
    private final static long getFileSize(File f) {
        // 取得文件夹大小
        long size = 0;
        if (!f.exists()) {
            size = 0;
        } else if (f.isFile()) {
            size = f.length();
        } else if (f.isDirectory()) {
            File flist[] = f.listFiles();
            for (int i = 0; i < flist.length; i++) {
                // 递归遍历获取子文件文件夹大小
                size += getFileSize(flist[i]);
            }
        } else {
            size = 0;
        }
        return size;
    }
}
