/*
 * A fragment with no visible content that asks InAppPurchaseHelper to delete the legacy access
 * linked to an email and token, then reports the outcome to its parent fragment manager.
 * newFragment puts both values into the arguments, and onCreateView copies them into fields.
 * onViewCreated starts the request with the application context. The callback either hands an
 * error to setError or posts a DELETED flag under the deletion-complete request key. handleError
 * posts an exception under the invisible-fragment error key.
 */
package com.zenvavo.carmencita.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvavo.carmencita.GLOBAL;
import com.zenvavo.carmencita.fragment.general.BaseFragment;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;

public class LegacyAccessDeletionFragment extends BaseFragment {
//    =================================================================================================================
//    region API

	public static LegacyAccessDeletionFragment newFragment(@NonNull String email, @NonNull String token) {
		// Arguments set here are kept by the framework when the fragment is recreated, so email
		// and token are read back from them rather than passed to a constructor.
		Bundle args = new Bundle();
		args.putString(GLOBAL.IntentKey.EMAIL, email);
		args.putString(GLOBAL.IntentKey.TOKEN, token);
		LegacyAccessDeletionFragment fragment = new LegacyAccessDeletionFragment();
		fragment.setArguments(args);
		return fragment;
	}

//    endregion API
//    =================================================================================================================
//    region BaseFragment Callbacks

	@Override
	protected void handleError(@NonNull Exception error) {
		Bundle resultArgs = new Bundle();
		// This works because Exception implements Serializable; the parent reads it back under the
		// ERROR key.
		resultArgs.putSerializable(GLOBAL.IntentKey.ERROR, error);
		getParentFragmentManager().setFragmentResult(GLOBAL.RequestKey.INVISIBLE_FRAGMENT_ERROR, resultArgs);
	}

//    endregion BaseFragment Callbacks
//    =================================================================================================================
//    region LifeCycle

	private String email;
	private String token;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The fragment must be built through newFragment; a bare constructor makes this throw as
		// soon as the view is requested.
		if (args == null) throw new IllegalArgumentException();

		// getString gives null for a missing key, so these fields can hold null even though later
		// parameters are marked @NonNull.
		email = args.getString(GLOBAL.IntentKey.EMAIL);
		token = args.getString(GLOBAL.IntentKey.TOKEN);

		// An empty View is returned only so that onViewCreated runs; nothing is shown.
		return new View(requireContext());
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The deletion request is sent again each time a view is created for this fragment.
		startDeletion();
	}

	//    endregion LifeCycle
//    =================================================================================================================
//    region Internal Helpers

	private void startDeletion() {
		Context applicationContext = requireContext().getApplicationContext();
		requestLegacyAccessDeletion(applicationContext, email, token);
	}

	private void onDeletionResult(@Nullable Exception error) {
		// Returning here means no success result is posted for a failed request.
		if (error != null) {
			setError(error);
			return;
		}

		// The flag is always true here; this class never posts false.
		sendDeletionResult(true);
	}


	private void sendDeletionResult(boolean deleted) {
		Bundle resultArgs = new Bundle();
		resultArgs.putBoolean(GLOBAL.IntentKey.DELETED, deleted);
		getParentFragmentManager().setFragmentResult(GLOBAL.RequestKey.APPLICATION_LEGACY_ACCESS_DELETION_COMPLETE, resultArgs);
	}

//    endregion Internal Helpers
//    =================================================================================================================
//    region REST Helpers

	private void requestLegacyAccessDeletion(@NonNull Context context, @NonNull String email, @NonNull String token) {
		// The method reference receives a nullable Exception, and null means success.
		InAppPurchaseHelper.requestApplicationLegacyAccessDeletion(
				context, email, token,
				this::onDeletionResult
		);
	}

//    endregion REST Helpers
}
