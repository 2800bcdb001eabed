/*
 * Sets up the main screen view and _drawer fields used by the base activity and wires the view's
 * gestures to the native calculator core, with a left swipe doing nothing. Each handled gesture
 * calls invalidate afterwards so the view redraws after the key press.
 */
package com.zenvavo.carmencita.activities;

import android.os.Bundle;

import com.zenvavo.carmencita.GLOBAL;
import com.zenvavo.carmencita.R;
import com.zenvavo.carmencita.activities.general.BaseMainActivity;
import com.zenvavo.carmencita.calccore.CalcCore;
import com.zenvavo.carmencita.objects.ScreenView;

/**
 * Main calculator screen; both double tap and right swipe send the backspace key to the native
 * core and redraw.
 */
public class Carmencita extends BaseMainActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		screen = findViewById(R.id.screen);
        screen.setTouchEvent(new ScreenView.TouchEvent()
        {
			@Override
			public void doubleTap()
			{
				CalcCore.jniKeyPress(GLOBAL.BKSPC_KEY);
				screen.invalidate();
			}

			@Override
			public void leftSwipe() {}

			@Override
			public void rightSwipe()
			{
				CalcCore.jniKeyPress(GLOBAL.BKSPC_KEY);
				screen.invalidate();
			}
        });

		// Forces an initial draw before any gesture arrives.
		screen.invalidate();

		_drawer = findViewById(R.id.drawer_main_menu);
	}
}
