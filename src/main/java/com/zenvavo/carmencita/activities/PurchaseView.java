/*
 * Runs an in-app purchase screen for one product. onCreate binds the billing service and wires the
 * purchase button. onActivityResult and Restore both send a successful result to Purchase, which
 * records it in the default shared preferences and disables the button. onResume reads the same
 * preference flag, so the button stays disabled on later visits, and the key string written in
 * Purchase must match the one read there.
 */
package com.zenvavo.carmencita.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zenvavo.carmencita.R;

import java.util.ArrayList;

public class PurchaseView extends Activity {

	/**
	 * Compared with each owned item id that the billing service returns in Restore.
	 */
	String productId = "507320144139";

	WebView webView;

    /**
     * Restore dereferences this directly, so it must be assigned before Restore is called.
     */
    com.android.vending.billing.IInAppBillingService billingService;
    ServiceConnection serviceConnection;

    public void Done(View v) {
        finish();
    }

    /**
     * Both flags go into a single commit, which writes them synchronously before the button is
     * disabled.
     */
    public void Purchase() {
    	
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
		editor.putBoolean("purchased2014update", true);
		
		editor.putBoolean("tmpJustPurchased", true);
       editor.commit();
    	((Button)findViewById(R.id.purchase)).setEnabled(false);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only request code 1001 is handled, and results for any other request are ignored.
    	if (requestCode == 1001) {
    		data.getStringExtra("INAPP_PURCHASE_DATA");

    		TextView tv = (TextView) findViewById(R.id.billingmsg);
    		// Each known code either sets the message or logs it, and a code not listed here, such
    		// as a cancel, leaves the message text unchanged.
    		if (resultCode == RESULT_OK) {
    			Purchase();
    		}
    		else if (resultCode == 3 /* Billing not available */) {
    			tv.setText("In-app billing is currently unavailable");
    		}
    		else if (resultCode == 4 /* Item unavailable */) {
    			tv.setText("Item unavailable");
    		}
    		else if (resultCode == 5 /* Developer error */) {
    			Log.v("5", "developer error");
    		}
    		else if (resultCode == 6 /* General error */) {
    			Log.v("6", "result error");
    		}
    		else if (resultCode == 7 /* Already purchased */) {
    			tv.setText("Item has already been purchased");
    		}
    		else if (resultCode == 8 /* Not owned */) {
    			Log.v("8", "item not owned");
    		}
    	}
    }
    /**
     * Scans the package's owned in-app items for productId. A nonzero response code leaves
     * itemFound false, so the "not purchased" message is shown.
     */
    public void Restore(View v) {
    	boolean itemFound = false;
        TextView tv = (TextView) findViewById(R.id.billingmsg);
        try {
        	// Ask the billing service for the in-app items this package owns
        	Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
        	int responseCode = ownedItems.getInt("RESPONSE_CODE");
        	if (responseCode == 0) {
        		ArrayList<String> ownedSkus =
        			ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        		ArrayList<String>  purchaseDataList =
        			ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            
        		// Any match sets itemFound, so the same id appearing more than once changes
        		// nothing.
        		for (int i = 0; i < purchaseDataList.size(); ++i) {
        			if (ownedSkus.get(i).equals(productId)) {
        				itemFound = true;
        			}		        	
        		}
        	}
        	
        	if (itemFound) {
        		Purchase();
        		tv.setText("Purchase restored");
        	} else {
        		tv.setText("Item has not been purchased.");
        	}
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.v("RemoteException", "error");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.v("onCreate", "PurchaseView");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchaseview);

        webView = (WebView) findViewById(R.id.PWebView);

        // Binding goes through the application context, and onDestroy unbinds through the same
        // context.
        serviceConnection = new BillingServiceConnection(this);
        getApplicationContext().bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
        		serviceConnection, Context.BIND_AUTO_CREATE);

        ((Button) findViewById(R.id.purchase)).setOnClickListener(new PurchaseClickListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

		boolean purchased2014update = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).
				getBoolean("purchased2014update", false);
		// This only disables the button and never re-enables it, so a false flag leaves the
		// layout's default state.
		if (purchased2014update) {
	    	((Button)findViewById(R.id.purchase)).setEnabled(false);
		}
    }
}
