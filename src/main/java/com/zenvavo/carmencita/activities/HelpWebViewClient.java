package com.zenvavo.carmencita.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the bundled pages in the WebView and opens every other link in an outside app.
 */
public class HelpWebViewClient extends WebViewClient
{
	private final Activity activity;

	public HelpWebViewClient(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (url.startsWith("file:///android_asset/"))
		{
			return false;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		activity.startActivity(intent);
		return true;
	}
}
