package com.velnorel.android.rss.util;

import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class WidgetUtil {

  private WidgetUtil() {
  }

  /**
   * find specific kind of views in group
   * 
   * @param root
   *          ViewGroup, the view group to search
   * @param viewClass
   *          Class sub of view, the class of views
   * @return ArrayList<View>, the views which are found
   */
  public static ArrayList<View> findViewsInGroup(ViewGroup root, Class<? extends View> viewClass) {
    ArrayList<View> ret = new ArrayList<View>();
    if (root != null) {
      int childCount = root.getChildCount();
      for (int i = 0; i < childCount; i++) {
        View child = root.getChildAt(i);
        if (viewClass.isInstance(child)) {
          ret.add(child);
        }
        if (child instanceof ViewGroup) {
          ret.addAll(findViewsInGroup((ViewGroup) child, viewClass));
        }
      }
    }
    return ret;
  }

  /**
   * add filters to the text view, keep the filters existing in the text, while adding a batch of
   * filters
   * 
   * @param textView
   *          TextView, the text to be processed
   * @param filters
   *          InputFilter[], the filters to be added
   */
  public static void addInputFiltersForText(TextView textView, InputFilter[] filters) {
    if (textView != null && filters != null) {
      InputFilter[] oldFilters = textView.getFilters();
      ArrayList<InputFilter> mergedFilters = new ArrayList<InputFilter>();
      if (oldFilters != null) {
        int oldFilterCount = oldFilters.length;
        for (int i = 0; i < oldFilterCount; i++) {
          mergedFilters.add(oldFilters[i]);
        }
      }
      final int limit = filters.length;
      for (int i = 0; i < limit; i++) {
        mergedFilters.add(filters[i]);
      }
      textView.setFilters(mergedFilters.toArray(new InputFilter[0]));
    }
  }
}
