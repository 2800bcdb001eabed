/*
 * Paywall screen that lists subscription products from the billing library, lets the user pick one
 * and buy it, and offers legacy-access sign-in and receipt verification. When
 * checkSubscriptionOnResume is set, onResume reads the purchase configuration. fetchProducts then
 * asks the purchase manager to validate the listed product names: validated details fill the list
 * on the UI thread, and failures go to onLoadProductsFailed. That method either waits for a
 * network, retries after a delay under a RetryPolicy, or shows an error and re-arms the resume
 * check. Purchase outcomes arrive as local broadcasts registered in onCreate and removed in
 * onDestroy, and the screen finishes once the app has access.
 */
package com.zenvavo.carmencita.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.zenvavo.carmencita.R;
import com.zenvavo.carmencita.activities.general.BaseActivity;
import com.zenvavo.carmencita.adapter.ProductArrayAdapter;
import com.zenvavo.carmencita.utility.Helper;
import com.zenvavo.carmencita.utility.RetryPolicy;
import com.zenvavo.inapppurchasemanager.Const;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.InAppPurchaseManager;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.errors.BillingClientException;
import com.zenvavo.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionActivity extends BaseActivity {
	
	private List<SkuDetails> skuDetailsList;
	private ListView productListView;
	private SkuDetails selectedSku;

	/**
	 * Starts true so the first onResume loads products. onResume clears it, and the load-failure
	 * paths set it again so that returning to the screen starts a new loading round.
	 */
	private boolean checkSubscriptionOnResume = true;
	private RetryPolicy retryPolicy;

	private ConnectivityManager.NetworkCallback networkCallback;
	private BroadcastReceiver transactionPendingReceiver;
	private BroadcastReceiver transactionCompleteReceiver;

	/**
	 * Registered as a field initializer, because registerForActivityResult must be called before
	 * the activity reaches STARTED.
	 */
	private final ActivityResultLauncher<Intent> purchaseLauncher = registerPurchaseLauncher();
	private final MutableLiveData<Exception> errorLiveData = new MutableLiveData<>(null);

	private ActivityResultLauncher<Intent> registerPurchaseLauncher() {
		return registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				(result) -> onPurchaseResult(result)
		);
	}

	private void onPurchaseResult(ActivityResult result) {
		if (result.getResultCode() == RESULT_OK) {
			finishIfSubscribed();
		}
	}

	private void onProductSelected(AdapterView<?> parent, View view, int position, long id) {
		// Positions match because the adapter is built from a copy of this same list, in the same
		// order.
		selectedSku = skuDetailsList.get(position);
	}

	private void onErrorChanged(Exception error) {
		if (error != null) {
			handleError(error);
			// Reset to null after handling, so an observer that becomes active again is not handed
			// the same error twice.
			errorLiveData.setValue(null);
		}
	}

	private void showProducts() {
		updateProductList(skuDetailsList);
	}

	private void displayProductsOnUi(List<SkuDetails> skuDetailsList) {
		updateProductList(skuDetailsList);
	}

	private void onProductsValidated(
			ValidationCallback validationCallback,
			List<SkuDetails> skuDetailsList,
			Exception error
	) {
		if (error != null) {
			validationCallback.onError(error);
		} else {
			// runOnUiThread keeps the list update on the main thread whichever thread delivers the
			// validation callback.
			runOnUiThread(() -> displayProductsOnUi(skuDetailsList));
		}
	}

	private void onLoadProductsFailed(Configuration configuration, Exception error) {
		// The cases are checked in order: offline waits for a network; billing unavailable stops
		// without retrying; retry() returning false stops after the last attempt; any other
		// failure schedules another fetch after the policy's current timeout.
		if (!Util.isNetworkAvailable(this)) {
			setError(error);
			waitForNetworkThenLoad(configuration);
		} else if (error instanceof BillingClientException
				&& ((BillingClientException) error).getCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
		) {
			// Re-arming the resume check means the next onResume starts over with a fresh
			// RetryPolicy.
			checkSubscriptionOnResume = true;
			setError(error);
		} else if (!retryPolicy.retry()) {
			checkSubscriptionOnResume = true;
			setError(error);
		} else {
			new Handler(Looper.getMainLooper()).postDelayed(
					() -> retryFetchProducts(configuration),
					retryPolicy.getCurrentTimeoutMS()
			);
		}
	}

	private void retryFetchProducts(Configuration configuration) {
		fetchProducts(configuration);
	}

	private void onLegacyTermsAccepted(DialogInterface dialog, int which) {
		startLegacySignIn();
	}

	private void finishIfSubscribed() {
		if (InAppPurchaseHelper.hasApplicationAccess(this)) {
			finish();
		}
	}

	private void onTransactionComplete(@Nullable Receipt receipt, @Nullable Exception error) {
		if (error != null) {
			if (error instanceof BillingClientException) {
				BillingClientException billingClientException = (BillingClientException) error;
				// A cancelled purchase or an item already owned ends the handler without any
				// message.
				if (billingClientException.getCode()
						== BillingClient.BillingResponseCode.USER_CANCELED
						|| billingClientException.getCode()
						== BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
					// Do nothing. This is ok, so just exit handler.
					return;
				} else if (billingClientException.getCode()
						== BillingClient.BillingResponseCode.ERROR) {
					// The billing library's generic ERROR code is shown to the user as a payment
					// problem.
					Exception paymentIssueException =
							new Exception(getString(R.string.screen_subscription_error_payment));
					setError(paymentIssueException);
					return;
				}
			}
			setError(error);

		} else if (!InAppPurchaseHelper.hasApplicationAccess(this)) {
			setError(getString(R.string.screen_subscription_error_no_subscription));
			runOnUiThread(this::showProducts);
		} else {
			finish();
		}
	}

	private void onTransactionPending() {
		setError(getString(R.string.screen_subscription_error_transaction_pending));
	}

	private void openUrl(@NonNull String url) {
		Intent intent = Util.getURLIntent(url);
		startActivity(intent);
	}

	private void waitForNetworkThenLoad(@NonNull Configuration configuration) {
		// Matches a network with internet capability over either Wi-Fi or cellular transport.
		NetworkRequest request = new NetworkRequest.Builder()
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
				.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
				.build();

		networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(@NonNull Network network) {
				// Unregisters first, so only the first available network starts a load and the
				// callback does not fire again.
				stopNetworkWatch();
				fetchProducts(configuration);
			}
		};

		ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
		connectivityManager.registerNetworkCallback(request, networkCallback);
	}

	private void startPurchase(@NonNull SkuDetails skuDetails) {
		InAppPurchaseManager.getInstance(this)
				.requestProductPayment(this, skuDetails);
	}

	interface ValidationCallback {
		void onError(@NonNull Exception error);
	}

	private void validateProductListing(
			@NonNull Configuration configuration,
			@NonNull ValidationCallback validationCallback
	) {
		// A null or empty listing sends an empty identifier list to validation.
		List<Product> productList = configuration.getProductListing(Const.PurchaseType.Subscription.apiName);
		List<String> productIdentifiers = new ArrayList<>();

		if (!Util.nullOrEmpty(productList)) {
			for (Product product : productList) {
				productIdentifiers.add(product.getName());
			}
		}

		InAppPurchaseManager.getInstance(this).requestProductValidation(
				Const.PurchaseType.Subscription,
				productIdentifiers,
				(skuDetailsList, error) -> onProductsValidated(validationCallback, skuDetailsList, error)
		);
	}

	private void fetchProducts(@NonNull Configuration configuration) {


		// Only failures reach this callback; successful results are displayed directly by
		// onProductsValidated.
		validateProductListing(configuration,
				(error) -> onLoadProductsFailed(configuration, error)
		);
	}

	private void updateProductList(List<SkuDetails> skuDetailsList) {
		// A null list becomes an empty one, so onCreate can show an empty list before any products
		// arrive.
		this.skuDetailsList = skuDetailsList == null ? Collections.emptyList() : skuDetailsList;

		// A user who has subscribed before gets the texts for not being eligible for a trial.
		boolean hasSubscribed = InAppPurchaseHelper.hasSubscribed(this);
		ProductArrayAdapter arrayAdapter = new ProductArrayAdapter(
				this,
				new ArrayList<>(this.skuDetailsList),
				hasSubscribed
		);
		productListView.setAdapter(arrayAdapter);
		updateSubscribeButtonText(hasSubscribed);
	}

	private void confirmLegacyAccess() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.legacy_user_terms_dialog_title))
				.setMessage(getString(R.string.legacy_user_terms_dialog_message))
				.setPositiveButton(
						R.string.legacy_user_terms_accept_button,
						(dialog, which) -> onLegacyTermsAccepted(dialog, which)
				)
				.setNegativeButton(getString(R.string.cancel), null)
				.setCancelable(false)
				.show();
	}

	private void startLegacySignIn() {
		Intent intent = new Intent(getBaseContext(), ApplicationLegacyAccessSignInActivity.class);
		// Goes through purchaseLauncher, so a RESULT_OK from sign-in closes the screen once access
		// exists.
		purchaseLauncher.launch(intent);
	}

	private void stopNetworkWatch() {
		// The callback field is cleared after unregistering, so a later call does nothing.
		if (networkCallback == null) {
			return;
		}

		ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
		connectivityManager.unregisterNetworkCallback(networkCallback);
		networkCallback = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// finishAffinity closes every activity in the task, so Back leaves the app instead of
		// returning to the screen underneath.
		finishAffinity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_subscription);

		this.productListView = findViewById(R.id.iap_options_list);
		updateProductList(null);
		this.productListView.setOnItemClickListener(this::onProductSelected);

		transactionPendingReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SubscriptionActivity.this.onTransactionPending();
			}
		};

		transactionCompleteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Receipt receipt = (Receipt) intent.getSerializableExtra(Const.Broadcast.Key.RECEIPT);
				Exception error = (Exception) intent.getSerializableExtra(Const.Broadcast.Key.ERROR);
				SubscriptionActivity.this.onTransactionComplete(receipt, error);
			}
		};

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter transactionPendingFilter = new IntentFilter(Const.Broadcast.TRANSACTION_PENDING);
		localBroadcastManager.registerReceiver(transactionPendingReceiver, transactionPendingFilter);
		IntentFilter transactionFinishedFilter = new IntentFilter(Const.Broadcast.TRANSACTION_COMPLETE);
		localBroadcastManager.registerReceiver(transactionCompleteReceiver, transactionFinishedFilter);

		errorLiveData.observe(this, this::onErrorChanged);
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.unregisterReceiver(transactionPendingReceiver);
		localBroadcastManager.unregisterReceiver(transactionCompleteReceiver);

		// Also drops any pending network watch, so a network that appears later cannot start a
		// fetch for this destroyed activity.
		stopNetworkWatch();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (checkSubscriptionOnResume) {
			checkSubscriptionOnResume = false;
			// Each loading round gets a new retry policy, so attempts used in an earlier round do
			// not count against this one.
			retryPolicy = new RetryPolicy(2500, 5, 1);

			fetchProducts(Helper.getInAppPurchaseManagerConfiguration(this));
		}
	}

	public void pressedPrivacy(View view) {
		openUrl(getString(R.string.privacy_url));
	}

	public void pressedPurchase(View view) {
		if (selectedSku != null) {
			startPurchase(selectedSku);
		} else {

			Helper.showAlert(
					this,
					getString(R.string.subscription_product_not_selected_alert_title),
					getString(R.string.subscription_product_not_selected_alert_message)
			);
		}
	}

	public void pressedTerms(View view) {
		openUrl(getString(R.string.terms_url));
	}

	public void pressedVerifyLegacy(View view) {
		if (Util.isNetworkAvailable(this)) {
			confirmLegacyAccess();
		} else {
			this.setError(getString(R.string.alert_message_network_offline_base));
		}
	}

	public void pressedVerifyReceipt(View view) {
		InAppPurchaseManager.getInstance(this).requestReceiptValidation();
	}

	@Override
	protected void setError(@NonNull Exception error) {
		// A BILLING_UNAVAILABLE error from any source is replaced with a readable message before
		// it is shown.
		if (error instanceof BillingClientException
				&& ((BillingClientException) error).getCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
		) {
			String message = getString(R.string.screen_subscription_error_billing_unavailable);
			super.setError(new Exception(message));
		} else {
			super.setError(error);
		}

	}

	public void updateSubscribeButtonText(boolean hasSubscribed) {
		Button subscribeButton = findViewById(R.id.subscribe_button);
		int subscribeButtonTextResource = hasSubscribed ?
				R.string.subscribe_button_text_not_eligible_for_trial :
				R.string.subscribe_button_text_eligible_for_trial;
		subscribeButton.setText(subscribeButtonTextResource);

		TextView instructionsTextView = findViewById(R.id.txt_instructions);
		int instructionsButtonTextResourceId = hasSubscribed
				? R.string.subscription_instructions_button_text_not_eligible_for_trial
				: R.string.subscription_instructions_button_text_eligible_for_trial;
		// Masking removes the alpha byte so only the RGB part is turned into hex; for example,
		// 0xFF1E88E5 gives "1e88e5".
		int buttonColor = getColor(R.color.subscription_theme_color) & 0x00FFFFFF;
		String buttonColorHex = Integer.toHexString(buttonColor);
		String instructionsText = getString(instructionsButtonTextResourceId);
		// The instructions resource takes the color hex and the button text as format arguments,
		// and the result is rendered as HTML.
		instructionsTextView.setText(Html.fromHtml(getString(R.string.subscription_instructions, buttonColorHex, instructionsText)));
	}
}
