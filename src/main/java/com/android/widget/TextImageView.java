package com.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An image with a short text drawn over it: the layout gives the image as its background, and
 * setText the text, such as a count.
 */
public class TextImageView extends TextView {

	public TextImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
