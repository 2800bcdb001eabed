package com.zenvavo.carmencita.calccore;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The calculator as the info screen resets it: the native core back to its defaults, and the
 * Android preferences seeded from the core again.
 */
public class Calculator
{
	private final CalcCorePreferences calcPreferences = new CalcCorePreferences();

	public void totalReset(@NonNull Context context)
	{
		CalcCore.jniTotalReset();
		calcPreferences.setDefaultPrefs(context);
		calcPreferences.calculatorPreferencesToAndroidPreferences(context);
	}
}
