package com.zenvavo.carmencita.activities;

import android.content.DialogInterface;

/**
 * Cancel of the info screen's reset dialog: the dialog closes and nothing is reset.
 */
public class ResetCancelListener implements DialogInterface.OnClickListener
{
	public ResetCancelListener(FlipsideView flipsideView)
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
