/*
 * Draws the calculator display from the native core on every onDraw. The top annunciators go at
 * the upper left, the main annunciators at the lower left, and the main display is right-aligned
 * and shrunk until it fits. Touches pass through a GestureDetector whose listener forwards double
 * taps and mostly horizontal flings to the TouchEvent given to setTouchEvent. While no TouchEvent
 * is set, gestures do nothing.
 */
package com.zenvavo.carmencita.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zenvavo.carmencita.CarmencitaApplication;
import com.zenvavo.carmencita.GLOBAL;
import com.zenvavo.carmencita.calccore.CalcCore;

/**
 * The calculator display: draws the core's display with its annunciators, and reports double taps
 * and horizontal swipes.
 */
public class ScreenView extends View
{
	public interface TouchEvent
	{
		void doubleTap();
		void leftSwipe();
		void rightSwipe();
	}

	/**
	 * Minimum horizontal fling speed, in the pixels per second that GestureDetector reports.
	 */
	private static final int SWIPE_MIN_VELOCITY = 300;

	private final Paint displayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestureDetector;
	private TouchEvent touchEvent;

	public ScreenView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		CarmencitaApplication application = (CarmencitaApplication) context.getApplicationContext();

		displayPaint.setTypeface(application.getFont());
		displayPaint.setColor(Color.BLACK);
		displayPaint.setTextAlign(Paint.Align.RIGHT);

		labelPaint.setTypeface(application.getLabelFont());
		labelPaint.setColor(GLOBAL.COLOR_LABEL);
		labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, GLOBAL.LABEL_FONTSIZE, getResources().getDisplayMetrics()));

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Returning true here makes the detector keep receiving the rest of the gesture;
				// without it, double taps and flings would never be reported.
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				if (touchEvent != null)
					touchEvent.doubleTap();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// A fling counts only if it is fast enough and more horizontal than vertical. For
				// example, velocityX 250 is dropped as too slow, and velocityX 400 with velocityY
				// -600 is dropped as vertical.
				if (touchEvent == null || Math.abs(velocityX) < SWIPE_MIN_VELOCITY || Math.abs(velocityX) < Math.abs(velocityY))
					return false;

				if (velocityX > 0)
					touchEvent.rightSwipe();
				else
					touchEvent.leftSwipe();
				return true;
			}
		});
	}

	public void setTouchEvent(TouchEvent touchEvent)
	{
		this.touchEvent = touchEvent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		float width = getWidth();
		float height = getHeight();
		// The label text size doubles as padding, so the margins scale with the label font.
		float padding = labelPaint.getTextSize();

		labelPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(CalcCore.jnieTopAnnunciators(), padding, padding * 1.5f, labelPaint);
		canvas.drawText(CalcCore.jnieMainAnnunciators(), padding, height - padding, labelPaint);

		String display = CalcCore.jnieMainDisplay();
		float size = height * 0.4f;
		displayPaint.setTextSize(size);
		// Each pass shrinks the size by 5 percent until the text fits between the two paddings. At
		// height 200 it starts at 80, then goes to 76, then 72.2, and so on. The size > 1 bound
		// ends the loop even if the text never fits.
		while (size > 1 && displayPaint.measureText(display) > width - 2 * padding)
		{
			size *= 0.95f;
			displayPaint.setTextSize(size);
		}
		canvas.drawText(display, width - padding, height * 0.7f, displayPaint);
	}
}
