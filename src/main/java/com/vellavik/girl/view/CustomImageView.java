package com.vellavik.girl.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that can show a resource, such as a placeholder, with a scale type of its own. A
 * bitmap set afterwards shows with the scale type the layout gave.
 */
public class CustomImageView extends ImageView {

	private ScaleType mLayoutScaleType = null;

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLayoutScaleType = getScaleType();
	}

	public void setImageResource(int resId, ScaleType scaleType) {
		setScaleType(scaleType);
		setImageResource(resId);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		setScaleType(mLayoutScaleType);
		super.setImageBitmap(bm);
	}
}
