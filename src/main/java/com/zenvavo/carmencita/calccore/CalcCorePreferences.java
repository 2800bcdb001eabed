/*
 * Copies three calculator settings between Android's default SharedPreferences and the native
 * core. Each preference key maps to a fixed core index (0, 1 or 2). SharedPreferences holds the
 * values as strings, so they are parsed to int on the way into the core and turned back into
 * strings on the way out.
 */
package com.zenvavo.carmencita.calccore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CalcCorePreferences
{
	private static int codeYearIndex = 0, farenheitCelsiusIndex = 1, linearMetricIndex = 2;
	
	public void androidPreferencesToCalculatorPreferences(Context context)
    {		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A missing key reads as "0". A stored string that is not a number makes Integer.parseInt
		// throw NumberFormatException.
		int codeYear = Integer.parseInt(prefs.getString("CodeYear", "0"));
		CalcCore.jniWritePreference(codeYearIndex, codeYear);
		
		int farenheitCelsius = Integer.parseInt(prefs.getString("FarenheitCelsius", "0"));
		CalcCore.jniWritePreference(farenheitCelsiusIndex, farenheitCelsius);
		
		int linearMetric = Integer.parseInt(prefs.getString("LinearMetric", "0"));
		CalcCore.jniWritePreference(linearMetricIndex, linearMetric);		
	}
	
	public void calculatorPreferencesToAndroidPreferences(Context context)
    {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();		
		prefsEditor.putString("CodeYear", Integer.toString(CalcCore.jniReadPreference(codeYearIndex)));
		prefsEditor.putString("FarenheitCelsius", Integer.toString(CalcCore.jniReadPreference(farenheitCelsiusIndex)));
		prefsEditor.putString("LinearMetric", Integer.toString(CalcCore.jniReadPreference(linearMetricIndex)));		
		prefsEditor.apply();
	}
	
	public void setDefaultPrefs(Context context)
    {
		// Seeds the Android preferences with the values the native core holds at this moment.
		calculatorPreferencesToAndroidPreferences(context);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		prefs.edit().apply();
	}
}
