/*
 * Java entry points into the native "calccore" library, which is loaded once when the class is
 * first initialized. Every method is a static native call, so the calculator's state lives on the
 * native side. The jnie methods return display and annunciator content as strings.
 */
package com.zenvavo.carmencita.calccore;

public class CalcCore
{
    static
    {
        System.loadLibrary("calccore");
    }

    public static native void jniInit();
    public static native void jniClearOneSecondDelay();
    public static native void jniClearToEntryState();
    public static native boolean jniExistingInstall(String credentials);
    public static native boolean jniIsConvert();
    public static native boolean jniIsOneSecondDelay();
    public static native boolean jniIsPreferenceMode();
    public static native void jniKeyPress(int keyCode);
    public static native int jniReadPreference(int nPrefID);
	public static native String jniRestoreCalculatorState(String code);
	public static native String jniSaveCalculatorState(String code);
	public static native void jniShowCodeYear();
    public static native void jniTotalReset();
	public static native void jniUpdateDisplay();
	public static native void jniWritePreference(int nPrefID, int nValue);

	public static native String jnieMainAnnunciators();
	public static native String jnieMainDisplay();
	public static native String jnieTopAnnunciators();
}
