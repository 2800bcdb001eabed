package com.zenvavo.carmencita.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvavo.carmencita.BuildConfig;
import com.zenvavo.carmencita.R;
import com.zenvavo.carmencita.activities.general.BaseActivity;
import com.zenvavo.carmencita.utility.Utility;

import java.io.IOException;
import java.io.InputStream;

public class AboutView extends BaseActivity
{
	private WebView webView;
	public void Done(View v)
	{
	    finish();
    }
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutview);
		webView = findViewById(R.id.AboutWebView);
		// If the asset can't be read, the IOException is swallowed and this text is what gets
		// displayed.
		String about="error";
		try
		{
			InputStream is = getAssets().open("calculator/info.html");
			about = new Utility().readAll(is);
		}catch(IOException e){}
		// replaceFirst takes a regex, but "#" has no special meaning, so the marker matches
		// literally and only its first occurrence changes.
		about = about.replaceFirst("######", BuildConfig.VERSION_NAME);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
        webView.loadDataWithBaseURL("file:///android_asset/calculator/info.html", about, null, "utf-8", "file:///android_asset/calculator/info.html");
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				if(url.contains("info.html"))
				{
                    webView.evaluateJavascript("document.getElementById('ver').innerHTML = '" + BuildConfig.VERSION_NAME + "'", null);
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Only https links leave the app; returning false lets the WebView load every
				// other URL itself.
				if(url.startsWith("https://"))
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
