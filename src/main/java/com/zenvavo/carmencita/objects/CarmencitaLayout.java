package com.zenvavo.carmencita.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The main screen's root layout: the display above the keypad.
 */
public class CarmencitaLayout extends LinearLayout
{
	public CarmencitaLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
