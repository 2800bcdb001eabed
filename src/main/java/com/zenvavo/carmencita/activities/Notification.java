/*
 * Shows a series of web pages, named by a string list passed in the launching intent, one page at
 * a time in a WebView. Back and forward buttons and horizontal flings move between the pages.
 * currentPage is the one shared index: showPage sets it, updates the back button and loads the URL
 * built from a format resource and the page name. The WebViewClient enables the buttons, swaps the
 * forward icon on the last page and shows an error panel after a failed load. Forward on the last
 * page or Skip closes the activity, and the index is kept across recreation through the saved
 * state.
 */
package com.zenvavo.carmencita.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvavo.carmencita.GLOBAL;
import com.zenvavo.carmencita.R;
import com.zenvavo.carmencita.activities.general.BaseActivity;
import com.zenvavo.util.Util;

import java.util.ArrayList;

public class Notification extends BaseActivity {

	/**
	 * Replaced in onCreate by the intent's list, which is the only source of page names.
	 */
	private ArrayList<String> welcomePages = new ArrayList<>();
	private int currentPage;

	private WebView webView;
	private View errorView;
	private TextView errorTextView;
	private View backButton;
	private GestureDetector gestureDetector;

	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MIN_DISTANCE = 60;
		private static final int SWIPE_THRESHOLD_VELOCITY = 400;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The fling velocity is scaled by 0.2 into a rough travel distance; for example, a
			// velocityX of -500 gives dx = -100, which passes the 60 minimum and counts as a left
			// swipe (forward). The vertical part must stay at or below 400 after scaling, which is
			// a raw vertical velocity of 2000.
			float dx = (velocityX*.4f)/2;
			float dy = (velocityY*.4f)/2;
			if ((Math.abs(dx) >= SWIPE_MIN_DISTANCE) && (Math.abs(dy) <= SWIPE_THRESHOLD_VELOCITY)) {
				if (dx <= 0){
					pressedForward(webView); // swipe left
				}
				else{
					pressedBack(webView); // swipe right
				}
			}

			// Returns true for every fling, including those too short or too vertical to change
			// the page.
			return true;
		}
	}

	private class WelcomeWebViewClient extends WebViewClient {
		
		/**
		 * Set by onReceivedError, cleared in onPageStarted and read in onPageFinished, so the
		 * error panel reflects only the load that just ended.
		 */
		private Exception lastError;

		@Override
		public void onPageFinished(WebView view, String url) {
			
			Notification.this.findViewById(R.id.Back).setClickable(view.canGoBack());

			// Forward stays clickable on every page because on the last page it finishes the
			// activity; the icon becomes "done" when the URL's last path segment equals the last
			// page name.
			Notification.this.findViewById(R.id.Forward).setClickable(true);			
			((ImageButton)Notification.this.findViewById(R.id.Forward)).setImageResource(
				url.substring(url.lastIndexOf("/") + 1).equals(welcomePages.get(welcomePages.size()-1))
				? R.drawable.done : R.drawable.fwd);
			
			Notification.this.errorView.setVisibility(lastError != null ? View.VISIBLE : View.GONE );
			if (lastError != null) 
				Notification.this.errorTextView.setText(lastError.getLocalizedMessage());
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			lastError = null;
					
			Notification.this.findViewById(R.id.Back).setClickable(view.canGoBack());
			Notification.this.findViewById(R.id.Forward).setClickable(view.canGoForward());
			
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
			// When the device is offline, the WebView's description is replaced with the offline
			// message.
			if (!Util.isNetworkAvailable(view.getContext()))
				description = getString(R.string.alert_message_network_offline_base);
			
			lastError = new Exception(description);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {			
			
            String appTag = getString(R.string.notification_tag);
            
            // The checks use contains, so a match anywhere in the URL sends it to an external app
            // through ACTION_VIEW and the WebView does not load it; returning false lets the
            // WebView load every other URL itself.
            if (url.contains("mailto") || url.contains(appTag) || url.contains("surveymonkey")) {
            	
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            	intent.addCategory(Intent.CATEGORY_BROWSABLE);
            	startActivity(intent);
            	
            	return true;
            }
            
            return false;
        }
	}

	private String buildPageUrl(int page) {
		// Returns null for any index outside the page list.
		if (page < 0 || page >= welcomePages.size())
			 return null;
		return String.format(getString(R.string.welcome_base_url), welcomePages.get(page));
	}

	private boolean onWebViewTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Returning false lets the WebView still scroll and handle taps after the detector has
		// seen the event.
		return false;
	}

	private void showPage(int index) {
		currentPage = index;
		// INVISIBLE rather than GONE keeps the back button's space, so the layout does not shift
		// on the first page.
		backButton.setVisibility(index > 0 ? View.VISIBLE: View.INVISIBLE);
		String url = buildPageUrl(index);
		webView.loadUrl(url);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notification);

		welcomePages = getIntent().getStringArrayListExtra(GLOBAL.IntentKey.WELCOME_PAGES);


		gestureDetector = new GestureDetector(this, new SwipeGestureListener());

		backButton = findViewById(R.id.Back);
		webView = findViewById(R.id.WebView);
		errorView = findViewById(R.id.webview_error_view);
		errorTextView = findViewById(R.id.webview_error_text_view);
		View errorRefreshButton = findViewById(R.id.webview_refresh_button);

		webView.setOnTouchListener(this::onWebViewTouch);
		errorRefreshButton.setOnClickListener(this::pressedRefreshWebview);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
	    settings.setDomStorageEnabled(true);

		webView.setWebViewClient(new WelcomeWebViewClient());

		// A fresh start shows the first page; a recreated activity shows the page it was on.
		showPage(savedInstanceState == null ? 0 : savedInstanceState.getInt("CURRENT_PAGE"));
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("CURRENT_PAGE", currentPage);
	}

	public void pressedBack(View v) {
		if (currentPage <= 0)
			return;
		// The guard above keeps currentPage at 1 or more, so this gives currentPage - 1; for
		// example, page 2 of 4 gives (2+4-1)%4 = 1.
		int newPage = (currentPage + welcomePages.size() - 1) % welcomePages.size();
		showPage(newPage);
	}

	public void pressedForward(View v) {
		// On the last page the forward action ends the activity instead of loading a page.
		if (currentPage >= welcomePages.size() - 1) {
			finish();
		}
		else {
			// For example, page 1 of 4 gives (1+4+1)%4 = 2.
			int newPage = (currentPage + welcomePages.size() + 1) % welcomePages.size();
			showPage(newPage);
		}
	}
	
	public void pressedRefreshWebview(View v) {
		if (webView != null)
			webView.reload();
	}
	
	public void pressedSkip(View v) {
		finish();
	}
}
