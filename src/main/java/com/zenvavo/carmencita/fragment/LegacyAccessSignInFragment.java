/*
 * Shows a Google sign-in button and a cancel button, and links or unlinks legacy access through a
 * Google account. A click checks the network and disables the button. It then builds a Google
 * client that asks for email and an ID token, signs out, and launches the chooser through an
 * activity-result launcher. The account's email and token go to InAppPurchaseHelper. The reply
 * posts a sign-in-complete result, a sign-up-required result for HTTP 403 or AuthFailureError, or
 * passes the error to setError. Cancel posts sign-in-complete with both values null.
 */
package com.zenvavo.carmencita.fragment;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.zenvavo.carmencita.GLOBAL;
import com.zenvavo.carmencita.R;
import com.zenvavo.carmencita.fragment.general.BaseFragment;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.errors.ApiException;
import com.zenvavo.util.Util;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.Task;

import java.net.HttpURLConnection;

public class LegacyAccessSignInFragment extends BaseFragment {
//    =================================================================================================================
//    region UI call backs

	private void sendSignUpRequired(@NonNull String email, @NonNull String token) {
		Bundle resultArgs = new Bundle();
		resultArgs.putSerializable(GLOBAL.IntentKey.EMAIL, email);
		resultArgs.putSerializable(GLOBAL.IntentKey.TOKEN, token);
		// The parent receives both values so it can continue to sign-up without asking the user to
		// sign in again.
		getParentFragmentManager().setFragmentResult(GLOBAL.RequestKey.APPLICATION_LEGACY_ACCESS_SIGN_UP_REQUIRED, resultArgs);
	}

	private void onSignInClicked(View view) {
		// This returns before the button is disabled, so the user can retry once online.
		if (!Util.isNetworkAvailable(view.getContext().getApplicationContext())) {
			setError(new Exception(getString(R.string.alert_message_network_offline_base)));
			return;
		}

		// Disabling stops a second flow from starting; the button is re-enabled in
		// onLegacyAccessSignInResponse or in the failure branch of handleSignInIntent.
		setSignInEnabled(false);
		startGoogleSignIn();
	}

	private void setSignInEnabled(boolean enabled) {
		// signInButton is assigned in onCreateView, so this relies on the view already existing.
		signInButton.setEnabled(enabled);
	}

//    endregion UI call backs
//    =================================================================================================================
//    region REST Helpers

	private void requestLegacyAccessSignIn(@NonNull Context context, @Nullable String emailAddress, @Nullable String idToken) throws Exception {
		// The plain Exception thrown here is caught in handleSignInIntent, which only re-enables
		// the button; no error result is posted.
		if (emailAddress == null || idToken == null) throw new Exception();

		InAppPurchaseHelper.requestApplicationLegacyAccessSignIn(
				context, emailAddress, idToken,
				(legacyAccess, error) -> onLegacyAccessSignInResponse(emailAddress, idToken, legacyAccess, error)
		);
	}

//    endregion REST Helpers
//    =================================================================================================================
//    region Google Sign-In Helpers

	private ActivityResultLauncher<IntentSenderRequest> createSignInLauncher() {
		// This is called from a field initializer, so registration happens during construction,
		// before the fragment is created, which registerForActivityResult requires.
		ActivityResultCallback<ActivityResult> callback = this::onSignInResult;
		return registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), callback);
	}

	private boolean isSignUpRequiredError(@NonNull Exception error) {
		// Only status 403 counts: a 403 ApiException returns true, while a 500 returns false and
		// goes to setError.
		if (error instanceof ApiException) return ((ApiException) error).getHttpStatusCode() == HttpURLConnection.HTTP_FORBIDDEN;
		return (error instanceof AuthFailureError);
	}

	private void onSignInResult(ActivityResult result) {
		// The result code is ignored; a cancelled or failed sign-in shows up as an exception from
		// the account task in handleSignInIntent.
		Intent data = result.getData();
		handleSignInIntent(data);
	}

	/**
	 * The sign-out task is not inspected; the chooser opens whether or not sign-out succeeded.
	 */
	private void launchSignInIntent(Task<Void> task) {
		Intent signInIntent = googleSignInClient.getSignInIntent();
		// The plain sign-in Intent is wrapped in a PendingIntent to fit the
		// StartIntentSenderForResult contract; FLAG_IMMUTABLE satisfies the mutability flag that
		// newer Android releases require.
		PendingIntent pendingIntent = PendingIntent.getActivity(requireContext(), RequestCode.MANUAL_SIGN_IN, signInIntent, PendingIntent.FLAG_IMMUTABLE);
		IntentSender intentSender = pendingIntent.getIntentSender();
		launchIntentSender(intentSender);
	}

	private void onLegacyAccessSignInResponse(String emailAddress, String idToken, ApplicationLegacyAccess legacyAccess, Exception error) {
		// Re-enabling comes before the branch so every outcome allows another attempt.
		setSignInEnabled(true);

		if (error != null) {
			handleSignInError(emailAddress, idToken, error);
			return;
		}

		// Only the ID token and the access object are sent on success; the email is dropped.
		sendSignInComplete(idToken, legacyAccess);
	}

//    endregion Google Sign-In Helpers
//    =================================================================================================================
//    region Google Sign-In Internal Helpers


	private void startGoogleSignIn() {
		// This client ID becomes the audience of the requested ID token.
		String clientId = getString(R.string.oauth2_client_id_audience);
		GoogleSignInOptions signInOptions = new GoogleSignInOptions
				.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestIdToken(clientId)
				.build();
		googleSignInClient = GoogleSignIn.getClient(requireContext(), signInOptions);
		// Sign out first so the account chooser is always shown
		Task<Void> task = googleSignInClient.signOut();
		// Binding the listener to the activity ties the callback to that activity's lifecycle.
		task.addOnCompleteListener(requireActivity(), this::launchSignInIntent);
	}

	private void launchIntentSender(@NonNull IntentSender intentSender) {
		IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(intentSender).build();
		signInLauncher.launch(intentSenderRequest);
	}

	private void handleSignInIntent(Intent intent) {
		Context context = requireContext();
		Task<GoogleSignInAccount> signedInAccountFromIntent = GoogleSignIn.getSignedInAccountFromIntent(intent);
		try {
			// getResult throws the Play Services ApiException on failure; the full name keeps it
			// apart from the imported in-app purchase ApiException.
			GoogleSignInAccount account = signedInAccountFromIntent.getResult(com.google.android.gms.common.api.ApiException.class);
			requestLegacyAccessSignIn(context, account.getEmail(), account.getIdToken());
		}
		catch (Exception error) {
			// A failure is only logged and the button re-enabled; the parent gets no result.
			error.printStackTrace();
			setSignInEnabled(true);
		}
	}

//    endregion Google Sign-In Internal Helpers
//    =================================================================================================================
//    region Internal Helpers

	private void sendSignInComplete(String token, ApplicationLegacyAccess legacyAccess) {
		Bundle resultArgs = new Bundle();
		// The token and access object are both null when this comes from pressedCancel.
		resultArgs.putString(GLOBAL.IntentKey.TOKEN, token);
		resultArgs.putSerializable(GLOBAL.IntentKey.LEGACY_ACCESS, legacyAccess);
		getParentFragmentManager().setFragmentResult(GLOBAL.RequestKey.APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE, resultArgs);
	}

	private void handleSignInError(@NonNull String emailAddress, @NonNull String idToken, @NonNull Exception error) {
		if (isSignUpRequiredError(error)) {
			sendSignUpRequired(emailAddress, idToken);
		}
		else {
			setError(error);
		}
	}

//    endregion Internal Helpers
//    =================================================================================================================
//    region LifeCycle
	private final ActivityResultLauncher<IntentSenderRequest> signInLauncher = createSignInLauncher();

	private SignInButton signInButton;
	/**
	 * A new client is built on each click in startGoogleSignIn.
	 */
	private GoogleSignInClient googleSignInClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_legacy_access_sign_in, container, false);

		signInButton = rootView.findViewById(R.id.sign_in_button);
		signInButton.setSize(SignInButton.SIZE_WIDE);
		signInButton.setOnClickListener(this::onSignInClicked);

		TextView instructionsTextView = rootView.findViewById(R.id.instructions_text_view);
		// The text asks to unlink when legacy access already exists, and to link otherwise.
		instructionsTextView.setText(InAppPurchaseHelper.hasApplicationLegacyAccess(getContext())
		                             ? R.string.screen_legacy_access_sign_in_instructions_unlink
		                             : R.string.screen_legacy_access_sign_in_instructions_link);

		Button cancelButton = rootView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(this::pressedCancel);

		return rootView;
	}

	private void pressedCancel(View view) {
		// Cancel reuses the sign-in-complete key, so the parent must treat a null token as
		// cancellation.
		sendSignInComplete(null, null);
	}

	//    endregion LifeCycle
//    =================================================================================================================
//    region Constants

	protected static final class RequestCode {
		/**
		 * Used only as the PendingIntent request code in launchSignInIntent.
		 */
		public static final int MANUAL_SIGN_IN = 9005;
	}

//    endregion Constants
}
