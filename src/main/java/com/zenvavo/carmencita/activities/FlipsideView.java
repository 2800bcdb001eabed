/*
 * Shows the calculator's info screen. onCreate loads an HTML asset into a WebView, puts the app
 * version in place of a placeholder, and gives link handling to HelpWebViewClient. The button
 * handlers close the screen, open help or preferences, or ask in a two-button dialog before a
 * reset.
 */
package com.zenvavo.carmencita.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.zenvavo.carmencita.R;
import com.zenvavo.carmencita.utils.HtmlReader;
import com.zenvavo.carmencita.calccore.Calculator;

import java.io.IOException;
import java.io.InputStream;

public class FlipsideView extends Activity {
	
	Calculator calculator = new Calculator();
	
	private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flipsideview);
        
        webView = this.findViewById(R.id.FSWebView);
		
		// If the asset cannot be opened or read, the catch leaves this value, so the WebView shows
		// "error".
		String html="error";
		
		try {
			InputStream s = getAssets().open("calculator/info.html");
			html = HtmlReader.readStream(s); 
		}
		catch (IOException e) {
			
		}
		
		// Only the first "######" gets the version string, and # has no special meaning in the
		// regex.
		html = html.replaceFirst("######", getBaseContext().getString(R.string.version));
		// Using the asset URL as base lets relative links and images resolve against the
		// calculator asset folder.
		webView.loadDataWithBaseURL("file:///android_asset/calculator/info.html", html, null, "utf-8", "file:///android_asset/calculator/info.html");
		webView.setWebViewClient(new HelpWebViewClient(FlipsideView.this));
	    	
    }

    //DONE
    public void Done(View view) {
    	
    	//Close this view
    	finish();
    }
    
    //HELP
    public void Help(View view) {
    	
    	//define action
    	Intent i = new Intent(this, HelpView.class);
        //start activity
        startActivity(i);
    }
    
    // START THE PREFERENCES ACTIVITY
    public void Preferences(View view) {
    	Intent i = new Intent(this, Preferences.class);
    	startActivity(i);
    }
    
  //RESET
    public void Reset(View view) {
    	
    	Context cxt = this.getBaseContext();
		
		AlertDialog alertDialog;
		
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setIcon(R.drawable.resetdialog);
		alertDialog.setTitle(cxt.getString(R.string.warning));
		alertDialog.setMessage(cxt.getString(R.string.RESETTEXT));
		alertDialog.setButton(cxt.getString(R.string.cancel), new ResetCancelListener(FlipsideView.this));
		// Both listeners receive this activity, and the reset one also gets the base context.
		alertDialog.setButton2(cxt.getString(R.string.reset), new ResetConfirmListener(FlipsideView.this, cxt));
		
		alertDialog.show();    	
    	
    }

}
