/*
 * Connects the Android service binding to PurchaseView. On connect it wraps the binder as the
 * billing interface and stores it in the screen's billingService field. On disconnect it sets that
 * field back to null, so callers see null until the service binds again.
 */
package com.zenvavo.carmencita.activities;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

/**
 * Hands the bound in-app billing service to the purchase screen.
 */
public class BillingServiceConnection implements ServiceConnection
{
	private final PurchaseView purchaseView;

	public BillingServiceConnection(PurchaseView purchaseView)
	{
		this.purchaseView = purchaseView;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		purchaseView.billingService = IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		purchaseView.billingService = null;
	}
}
