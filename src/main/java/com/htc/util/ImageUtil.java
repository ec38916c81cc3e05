/*
 * Decodes images from files or app resources and shrinks them to fit a bounding box while keeping
 * the aspect ratio. Loading takes three steps: read only the image bounds with getOriginalSize,
 * compute the fitted size with countNewSize, then decode and, if the decoded bitmap is not exactly
 * that size, resize it with matrixResize or scaledResize. Passing Integer.MAX_VALUE for both
 * bounds skips all of this and decodes at full size. The loaders, Resize and getOriginalSize catch
 * any exception, log it and return null or {-1, -1} instead of throwing.
 */
package com.htc.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;

import java.io.File;

public class ImageUtil {
    private static final String LOG_TAG = "Util";
    private static final String PREFIX = "[ImageUtil] ";
    private static final int[] mEmptySize = new int[] { 0, 0};
    
    /**
     * Shrinks a size to fit inside maxWidth by maxHeight, keeping the ratio with truncating
     * integer division; a size already inside the box is returned unchanged and nothing is ever
     * enlarged. Width is clamped first, then height, and clamping height only reduces width
     * further. Example: 400x100 into 165x146 gives height 100*165/400 = 41, so 165x41; 1000x800
     * gives 800*165/1000 = 132, so 165x132.
     */
    public static int[] countNewSize(int orignalWidth,int orignalHeight,int maxWidth,int maxHeight) {
        
        int newWidth = orignalWidth;
        int newHeight = orignalHeight;
        
        while (newWidth > maxWidth || newHeight > maxHeight) {
            // if image's width is too big to fit in maxWidth
            if (newWidth > maxWidth) {
                newHeight = newHeight * maxWidth / newWidth;
                newWidth = maxWidth;
            }
            // if image's height is too big to fit in maxHeight
            if (newHeight > maxHeight){
                newWidth = newWidth * maxHeight / newHeight;
                newHeight = maxHeight;
            }
        };
        return new int[] { newWidth, newHeight };
    }
    

    /**
     * Doubles the sample size and halves the working size while half of either dimension still
     * exceeds the target, so the result is a power of two, or 1 when no halving qualifies. Example
     * 1000x800 to 165x132: 500 > 165 gives 2 (500x400), 250 > 165 gives 4 (250x200), then 125 and
     * 100 are both within target, so 4.
     */
    public static int countSampleValue(int orignalWidth,int orignalHeight,int newWidth,int newHeight) {
        
        int inSampleSize = 1;
        int tmpWidth = orignalWidth;
        int tmpHeight = orignalHeight;
        
        //Increase inSampleSize to make no byte allocating overload.
        while (tmpWidth >> 1 > newWidth || tmpHeight >> 1 > newHeight) {
            inSampleSize <<= 1;
            tmpWidth >>= 1;
            tmpHeight >>= 1;
        }
        return inSampleSize;
    }
    /**
     * inJustDecodeBounds makes the decoder read only the header, so no pixel memory is allocated;
     * the answer is {width, height}, or {-1, -1} if an exception is thrown.
     */
    public static int[] getOriginalSize(String filename) {

        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, option);
            
            return new int[] {option.outWidth ,option.outHeight};
        } catch (Exception e) {
            Log.e(LOG_TAG, PREFIX + e.getMessage(), e);
        }
        return new int[] { -1, -1 };
    
    }
    public static Bitmap loadBitmap(String filename) {
        return loadBitmap(filename, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
    /**
     * Only both bounds at Integer.MAX_VALUE means a full-size decode; a single MAX_VALUE bound
     * still goes through fitting, where it never constrains. A measured size below 1 in either
     * dimension returns null before any pixel decode.
     */
    public static Bitmap loadBitmap(String filename, int maxWidth, int maxHeight) {
        
        try {
            if (maxWidth == Integer.MAX_VALUE && maxHeight == Integer.MAX_VALUE) {
                return BitmapFactory.decodeFile(filename);
            }
        
            int[] orignalSize = getOriginalSize(filename);
            
            if(orignalSize[0] < 1 || orignalSize[1] < 1){
                return null;
            }
            int[] newSize = countNewSize(orignalSize[0], orignalSize[1], maxWidth, maxHeight);
            return loadBitmap(filename, orignalSize[0], orignalSize[1], newSize[0], newSize[1]);
        
        } catch (Exception e) {
            Log.e(LOG_TAG, PREFIX + e.getMessage(), e);
        }
        return null;
    }


    /**
     * File.length() is 0 for a missing file, so missing, empty or larger-than-limit files (limit
     * in bytes) return null without decoding.
     */
    public static Bitmap loadBitmap(String filename, int maxWidth, int maxHeight, long limit) {
        try {
            File file = new File(filename);
            
            long file_size = file.length();
            
            if (file_size <= 0 || file_size > limit)
            {
                return null;
            }
            
            return loadBitmap(filename,maxWidth, maxHeight);
        
        } catch (Exception e) {
            Log.e(LOG_TAG, PREFIX + e.getMessage(), e);
        }
        return null;
    }

    public static Bitmap loadBitmap(String filename, int orignalWidth, int orignalHeight, int newWidth, int newHeight) {

        try {
            BitmapFactory.Options option = new BitmapFactory.Options();

            //Increase inSampleSize to make no byte allocating overload.
            option.inSampleSize = countSampleValue(orignalWidth, orignalHeight, newWidth, newHeight);
            // If decodeFile returns null, getWidth throws and the catch turns that into a null
            // result.
            Bitmap bitmap = BitmapFactory.decodeFile(filename, option);

            int afterSameplWidth = bitmap.getWidth();
            int afterSameplHeight = bitmap.getHeight();

            // This bitmap has been scaled,return it directly.
            if (afterSameplWidth == newWidth && afterSameplHeight == newHeight) {
                return bitmap;
            }
            
            // This bitmap doesn't been scaled,resize this bitmap to
            // newsize and return it.
            if (useScaledResize) {
                return scaledResize(bitmap, newWidth, newHeight);
            } 

            return matrixResize(bitmap, afterSameplWidth, afterSameplHeight, newWidth, newHeight);

        } catch (Exception e) {
            Log.e(LOG_TAG, PREFIX + e.getMessage(), e);
        }

        return null;
    }

    public static int[] getOriginalSize(Resources resource, int id) {

        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resource, id, option);
            return new int[] {option.outWidth ,option.outHeight};
        } catch (Exception e) {
            Log.e(LOG_TAG, PREFIX + e.getMessage(), e);
        }
        
        return new int[] { -1, -1 };

    }
    public static Bitmap loadBitmap(Resources resource, int id) {

        return loadBitmap(resource, id, Integer.MAX_VALUE, Integer.MAX_VALUE);
    
    }
    /**
     * Same flow as the file variant, but sizes come from the resource header and the decode uses
     * the resource id.
     */
    public static Bitmap loadBitmap(Resources resource, int id, int maxWidth, int maxHeight) {
        
        try {
            if (maxWidth == Integer.MAX_VALUE && maxHeight == Integer.MAX_VALUE) {
                return BitmapFactory.decodeResource(resource, id);
            }
        
            int[] orignalSize = getOriginalSize(resource, id);
            
            int orignalWidth = orignalSize[0];
            int orignalHeight = orignalSize[1];
            
            if(orignalWidth < 1 || orignalHeight < 1){
                return null;
            }
            
            int[] newSize = countNewSize(orignalWidth, orignalHeight, maxWidth, maxHeight);
            
            int newWidth = newSize[0];
            int newHeight = newSize[1];
            
            return loadBitmap(resource, id, orignalWidth,orignalHeight, newWidth, newHeight);
        } catch (Exception e) {
            Log.e(LOG_TAG, PREFIX + e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * Resource counterpart of the five-argument file loader: decodes the resource, returns it if
     * it already has the target size, otherwise resizes it to newWidth by newHeight.
     */
    public static Bitmap loadBitmap(Resources resource, int id, int orignalWidth, int orignalHeight, int newWidth, int newHeight) {
        try {
         
            BitmapFactory.Options option = new BitmapFactory.Options();

            //Increase inSampleSize to make no byte allocating overload.
            option.inSampleSize = countSampleValue(orignalWidth, orignalHeight, newWidth, newHeight);
            Bitmap bitmap = BitmapFactory.decodeResource(resource, id);

            int afterSameplWidth = bitmap.getWidth();
            int afterSameplHeight = bitmap.getHeight();
            // This bitmap has been scaled,return it directly.
            if (afterSameplWidth == newWidth && afterSameplHeight == newHeight) {
                return bitmap;
            }
            
            // This bitmap doesn't been scaled,resize this bitmap to
            // newsize and return it.
            if (useScaledResize) {
                return scaledResize(bitmap, newWidth, newHeight);
            } 

            return matrixResize(bitmap, afterSameplWidth, afterSameplHeight, newWidth, newHeight);
        } catch (Exception e) {
            Log.e(LOG_TAG, PREFIX + e.getMessage(), e);
        }
        return null;
   }

    /**
     * Returns the same Bitmap instance when both bounds are Integer.MAX_VALUE or the bitmap
     * already fits; otherwise a new scaled bitmap, and the input is not recycled here.
     */
    public static Bitmap Resize(Bitmap bitmap, int maxWidth, int maxHeight) {

        try {
            if (maxWidth == Integer.MAX_VALUE && maxHeight == Integer.MAX_VALUE) {
                return bitmap;
            }

            int orignalWidth = bitmap.getWidth();
            int orignalHeight = bitmap.getHeight();

            int[] newSize = countNewSize(orignalWidth, orignalHeight, maxWidth, maxHeight);
            int newWidth = newSize[0];
            int newHeight = newSize[1];

            if (newWidth == orignalWidth && newHeight == orignalHeight) {
                return bitmap;
            }
            if (useScaledResize) {
                return scaledResize(bitmap, newWidth, newHeight);
            }

            return matrixResize(bitmap, orignalWidth, orignalHeight, newWidth, newHeight);

        } catch (Exception e) {
            Log.e(LOG_TAG, PREFIX + e.getMessage(), e);
        }

        return null;
    }
    
    /**
     * Measure and layout must run before draw so the view has a size and position; it is then
     * drawn at the origin into a new bitmap of exactly width by height.
     */
    public static Bitmap view2bitmap(View v, int width, int height, Bitmap.Config config){
        
        Bitmap b = Bitmap.createBitmap(width, height, config);
        Canvas c = new Canvas(b);
        v.measure(width, height);
        v.layout(0, 0, width, height);
        v.draw(c);
     
        return b;

    }


    /**
     * Selects the unfiltered createScaledBitmap path; it starts false, so matrixResize with
     * filtering runs unless this is changed.
     */
    private static boolean useScaledResize = false;

    private static Bitmap scaledResize(Bitmap bitmap, int newWidth, int newHeight){
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }

    /**
     * The original size must be the bitmap's own size because it is the source rectangle copied
     * through the matrix. Example: 250x200 to 165x132 scales both axes by 0.66, and filter true
     * smooths the result.
     */
    private static Bitmap matrixResize(Bitmap bitmap, int orignalWidth, int orginalHeight, int newWidth, int newHeight){
        Matrix matrix = new Matrix();
        matrix.postScale((float)newWidth / (float)orignalWidth, (float)newHeight / (float)orginalHeight);

        return Bitmap.createBitmap(bitmap, 0, 0, orignalWidth, orginalHeight, matrix, true);
    }
}
