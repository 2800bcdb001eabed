package com.zenvavo.carmencita.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

/**
 * Purchase on the old purchase screen: asks the billing service for a buy intent and starts it;
 * a refusal goes to the screen's result messages under the same request code.
 */
public class PurchaseClickListener implements View.OnClickListener
{
	private static final int REQUEST_CODE = 1001;

	private final PurchaseView purchaseView;

	public PurchaseClickListener(PurchaseView purchaseView)
	{
		this.purchaseView = purchaseView;
	}

	@Override
	public void onClick(View view)
	{
		try
		{
			Bundle buyIntentBundle = purchaseView.billingService.getBuyIntent(3, purchaseView.getPackageName(),
					purchaseView.productId, "inapp", "");
			int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");

			if (responseCode == 0)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				purchaseView.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
			}
			else
			{
				purchaseView.onActivityResult(REQUEST_CODE, responseCode, new Intent());
			}
		}
		catch (RemoteException | IntentSender.SendIntentException e)
		{
			e.printStackTrace();
			Log.v("PurchaseClickListener", "error");
		}
	}
}
