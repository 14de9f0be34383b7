/*
 * Custom view base that fixes a display scale factor at construction, taking it from a hosting
 * BaseGameActivity when the context is one and otherwise from Utils.getScale.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.telsafen.android.solitaires.Utils;

public class BaseView extends View {
	private float scale = 1.0f;
	private BaseGameActivity activity = null;
	
	public BaseView(Context context) {
		super(context);
		init(context);
	}
	
	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public BaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		if (context instanceof BaseGameActivity) {
			activity = (BaseGameActivity)context;
			scale = activity.getScale();
		} else
			scale = Utils.getScale(context);		
	}
	
	public final float getScale() {
		// With an activity the scale is read anew on each call, so later changes there are seen;
		// the cached field serves only other contexts.
		return (activity != null) ? activity.getScale() : scale;
	}
}
