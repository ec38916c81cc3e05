/*
 * Reads a geographic shape from an Intent and reduces it to one point, returned by getX as
 * latitude and getY as longitude.
 */
package com.velnorel.android.rss.ui;

import android.content.Intent;

import com.velnorel.android.rss.db.dao.Headline;
import com.velnorel.android.rss.debug.Debugger;

public class ShapeToPoint {
    private int mX = 0;
    private int mY = 0;
    private int[] xa = null;
    private int[] ya = null;
    private int type = 0;

    public ShapeToPoint(Intent i) {
        // A missing GEO_TYPE yields 999; that value, like any unknown type, only logs an error and
        // leaves the point at 0, 0.
        type = i.getIntExtra("GEO_TYPE", 999);
        switch (type) {
            case Headline.GeoItem.GEO_POINT:
                mX = i.getIntExtra("point_latitude", 0);
                mY = i.getIntExtra("point_longitude", 0);
                break;
            // For a line, the first entries of the latitude and longitude arrays become the point.
            case Headline.GeoItem.GEO_LINE: // multipoint->use the first item.
                xa = i.getIntArrayExtra("point_latitude");
                ya = i.getIntArrayExtra("point_longitude");
                mX = xa[0];
                mY = ya[0];
                break;
            case 999: // can not judge data type.
                Debugger.print("ERROR", "geo type error");
                break;
            default:
                Debugger.print("ERROR", "geo type error");
                break;

        }
    }

    public int getX() {

        return mX;
    }

    public int getY() {
        return mY;
    }

}
