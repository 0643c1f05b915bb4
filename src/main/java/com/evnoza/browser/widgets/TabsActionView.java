/*
 * Shows the tabs icon with the current tab count drawn over it in bold grey text. Every
 * constructor sets the icon through init. setCount stores the number and invalidates the view so
 * that onDraw repaints it.
 */
package com.evnoza.browser.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evnoza.browser.R;

public class TabsActionView extends ImageView {

	/**
	 * Starts at one, so a single tab is shown until setCount is called.
	 */
	int count = 1;

	Rect clip = new Rect();
	Paint paint = new Paint();

	public TabsActionView(Context context) {
		super(context);
		init();
	}

	public TabsActionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TabsActionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		setImageResource(R.drawable.ic_action_tabs);
	}

	public void setCount(int count){
		System.out.println("Count: " + count);
		this.count = count;

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		getDrawingRect(clip);

		paint.setColor(0xff666666);
		paint.setTextSize(getResources().getDimension(R.dimen.tabs_text));
		// With CENTER alignment the x given to drawText is the text's midpoint, and y is the
		// baseline, so adding half the text size lowers the digits to sit near the vertical
		// centre.
		paint.setTextAlign(Paint.Align.CENTER);

		paint.setTypeface(Typeface.DEFAULT_BOLD);

		// Draw the tab count centered over the icon
		canvas.drawText(Integer.toString(count),
				clip.centerX() + getResources().getDimension(R.dimen.tabs_text_offset_x),
				clip.centerY() + paint.getTextSize()/2, paint);
	}


}
