/*
 * A child-less view group that paints one bitmap at its top-left corner and consumes the touches
 * that reach it.
 */
package com.valnovik.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class WindowLauncherView extends ViewGroup {
	Bitmap mBitmap;
	public WindowLauncherView(Context context, Bitmap bitmap) {
		
		super(context);
		this.mBitmap = bitmap;
		// A ViewGroup skips onDraw unless told otherwise.
		setWillNotDraw(false);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {	
	}
	@Override
    protected void onDraw(Canvas canvas) {
		// With the default source-over mode, a transparent fill leaves the canvas as it is.
		canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }
		
  @Override
  public boolean onTouchEvent(MotionEvent event) {
	  // Returning true consumes each touch that reaches this view, so it isn't handed on to its
	  // parent.
	  return true;
  }
}
