package com.zenvavo.carmencita.activities;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Reset of the info screen's reset dialog: the calculator goes back to its factory settings, as
 * the Preferences screen's factory reset does it, and the info screen closes.
 */
public class ResetConfirmListener implements DialogInterface.OnClickListener
{
	private final FlipsideView flipsideView;
	private final Context context;

	public ResetConfirmListener(FlipsideView flipsideView, Context context)
	{
		this.flipsideView = flipsideView;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		flipsideView.calculator.totalReset(context);
		flipsideView.finish();
	}
}
