/*
 * Displays help content in a WebView, with Back, Forward and Done handlers. The page comes from
 * the URL extra or, when that is null or empty, from a help asset named by the file-name extra,
 * with Help.html as the default. Except in video mode, page events keep the arrow buttons
 * clickable only when the WebView history allows that move. Links containing "mailto" or "tel:"
 * are handed to another app.
 */
package com.zenvavo.carmencita.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvavo.carmencita.GLOBAL;
import com.zenvavo.carmencita.R;
import com.zenvavo.carmencita.activities.general.BaseActivity;

public class HelpView extends BaseActivity
{
	private WebView webView;
	private boolean isVideo;
	public void Back(View v)
	{
		webView.goBack();
	}
	public void Done(View v)
	{
	    finish();
    }
	public void Forward(View v)
	{
		webView.goForward();
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpview);
		
		String URL = getIntent().getStringExtra(GLOBAL.IntentKey.URL);
		isVideo = getIntent().getBooleanExtra(GLOBAL.IntentKey.IS_VIDEO, false);
		webView = findViewById(R.id.WebView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		if(URL==null || URL.isEmpty())
		{
			String fileName = getIntent().getStringExtra(GLOBAL.IntentKey.FILE_NAME);
            if (fileName==null || fileName.isEmpty())
                fileName = "Help.html";
			URL = "file:///android_asset/helpfiles/"+fileName;
		}
		webView.loadUrl(URL);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// History can change at both the start and the finish of a load, so both callbacks
				// refresh the buttons.
				if(!isVideo)
				{
					findViewById(R.id.Back).setClickable(view.canGoBack());
					findViewById(R.id.Forward).setClickable(view.canGoForward());
				}
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				if(!isVideo)
				{
					findViewById(R.id.Back).setClickable(view.canGoBack());
					findViewById(R.id.Forward).setClickable(view.canGoForward());
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// The check uses contains rather than a prefix, so a URL with either text anywhere
				// goes out; returning false keeps every other link inside the WebView.
				if(url.contains("mailto") || url.contains("tel:"))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					startActivity(intent);
					return true;
				}
				return false;
			}
		});
	}
}
