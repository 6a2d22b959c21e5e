/*
 * EditText that paints its own filled and outlined box behind the text. The constructor reads the
 * display metrics from the hosting Activity, so that onDraw can turn small dp offsets into pixels.
 * onDraw fills the box in BackgroundColor, strokes it in LineColor, then lets EditText draw the
 * text on top. Both colors are public and are read on every draw.
 */
package com.alrerex.customcontrol;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.EditText;

import com.alrerex.utility.Utility;

public class CSEditTextBox extends EditText {
	private static final String CLASSNAME = "CSEditTextBox";
	
	public int LineColor = Color.parseColor("#fdf9fa");	
	public int BackgroundColor = Color.parseColor("#fdf9fa");		
	private Rect mRect;
    private Paint mPaint;
    DisplayMetrics dm = new DisplayMetrics();

    public CSEditTextBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
        mRect = new Rect();
        mPaint = new Paint();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        } catch (Exception e) {
        	// A context that is not an Activity makes the cast throw; density 1 then treats one dp
        	// as one pixel.
        	try {
        		dm.density = 1;
        	} catch (Exception ee) {
        		ee.printStackTrace();
        	}
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	try {
    	// Reuses the rect and paint built in the constructor, so each draw allocates nothing new.
    	Rect rect = mRect;
        Paint paint = mPaint;

        // Start from the bounds of the first line.
        getLineBounds(0, rect);
 
        // Stretch the box over the whole visible text area, offset by scroll and a few dp.
        rect.top = rect.top + getScrollY() - (int) (3 * dm.density);
        // With density 2, the box starts 6 px above the first line and 2 px left of it, and ends 4
        // px above the view's bottom, all shifted by the current scroll.
        rect.left = rect.left + getScrollX() - (int) (1 * dm.density);
        rect.right = getMeasuredWidth() + getScrollX() - this.getPaddingRight() + (int) (1 * dm.density);
        rect.bottom = getHeight() + getScrollY() - (int) (2 * dm.density);
        // paint and mPaint are the same object, so each drawRect uses the color and style set just
        // before it.
        mPaint.setColor(BackgroundColor);
        mPaint.setStyle(Paint.Style.FILL);
 
        // Fill the box with the background color.
        canvas.drawRect(rect, paint);
        
        	mPaint.setColor(LineColor);
            mPaint.setStyle(Paint.Style.STROKE);
     
           // Draw the box outline with the line color.
           canvas.drawRect(rect, paint);

        super.onDraw(canvas);
    	} catch (Exception e) {
    		Utility.logError(CLASSNAME, "onDraw", e, "");
    	}
    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
