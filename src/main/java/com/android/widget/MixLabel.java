/*
 * Builds, in its constructor, a horizontal row with an icon on the left and a text column taking
 * the remaining width. The column stacks an optional main text above a row that holds an optional
 * sub text and an optional extra view. Null views are skipped, but the sub row is always added,
 * even when it is empty.
 */
package com.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.android.rss.util.ViewUtil;

/**
 * 此类用于自定义文本Label(多种信息组合显示)
 * 
 * */
public class MixLabel extends LinearLayout{
	
	
	//constructor:
	public MixLabel(Context context, Drawable icon, TextView mainText, TextView subText,TextView extra) {
		super(context);
		setOrientation(HORIZONTAL);
		// setPadding takes pixels, so the 8-pixel side padding does not scale with screen density.
		setPadding(8, 0, 8, 0);
		
		ImageView imageView = new ImageView(context);
		imageView.setImageDrawable(icon);
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		LayoutParams iconParams = ViewUtil.createLinearWrapWrap();
		iconParams.setMargins(0, 2, 0, 0);
		addView(imageView,iconParams);
		
		
		LayoutParams textParams = ViewUtil.createLinearWrapWrap();
		// Weight 1 gives the text column all the width the icon leaves free.
		textParams.weight = 1;
		textParams.setMargins(2, 0, 0, 2);
		addView(createTextArea(context,mainText,subText,extra), textParams);
	}
	
	
	public MixLabel(Context context,int IconID, TextView mainText, TextView subText, TextView extra){
		// Resolves the resource id to a drawable and then builds the row as above.
		this(context, context.getResources().getDrawable(IconID),mainText,subText,extra);
	}
	
	
	
	
	//function:
	private LinearLayout createTextArea(Context context, TextView mainText, TextView subText,TextView extra){
		LinearLayout textArea = new LinearLayout(context);
		textArea.setOrientation(VERTICAL);
		if(mainText != null){
			textArea.addView(mainText,ViewUtil.createLinearFillWrap());
		}
		textArea.addView(createSubTextArea(context,subText,extra),ViewUtil.createLinearFillWrap());
		return textArea;
	}
	
	
	private LinearLayout createSubTextArea(Context context, TextView subText,TextView extra){
		LinearLayout subTextArea = new LinearLayout(context);
		subTextArea.setOrientation(HORIZONTAL);
		if(subText != null){
			LayoutParams params = ViewUtil.createLinearWrapWrap();
			// Weight 1 stretches the sub text so the extra view sits at the right end of the row.
			params.weight = 1;
			subTextArea.addView(subText,params);
		}
		if(extra != null){
			subTextArea.addView(extra,ViewUtil.createLinearWrapWrap());
		}
		return subTextArea;
	}
}
