/*
 * Draws a preview of the background gradient across the whole view. When hosted by a GameActivity
 * it starts from the game's saved gradient type and two colors. setGradient lets an options screen
 * change those values and trigger a redraw. The painting itself is delegated to
 * Background.drawGradientSample.
 */
package com.telsafen.android.ui.options;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.settings.IntKey;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.theme.Background;
import com.telsafen.android.ui.GameActivity;

public class GradientPreview extends View {

	private int gradientType = 0;
	/**
	 * Fallback values, kept only when the context is not a GameActivity.
	 */
	private int color1 = 0xFF007F00;
	private int color2 = 0xFF000000;
	
	/**
	 * Created once and handed to every draw call, rather than allocated inside onDraw.
	 */
	private final Rect bounds = new Rect();
	private final Rect rect = new Rect();
	private final Paint paint = new Paint(); 

	public GradientPreview(Context context) {
		super(context);
		
		init(context);
	}
    
	public GradientPreview(Context context, AttributeSet attrs) { 
		super(context, attrs);
		
		init(context);
	}
	
    public GradientPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		
        init(context);
    }
    
    private void init(Context context) {
    	if (context instanceof GameActivity) {
    		Settings settings = ((GameActivity)context).settings;
    		gradientType = settings.get(IntKey.GRADIENT_TYPE);
    		color1 = settings.get(ColorKey.BACKGROUND_COLOR1);
    		color2 = settings.get(ColorKey.BACKGROUND_COLOR2);
    	}
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Left and top stay zero, so the bounds span the full view.
		bounds.right = getWidth();
		bounds.bottom = getHeight();
		Background.drawGradientSample(canvas, bounds, color1, color2, gradientType, paint, rect);
	}
	
	public void setGradient(int type, int color1, int color2) {
		gradientType = type;
		this.color1 = color1;
		this.color2 = color2;
		invalidate();
	}
	
}
