/*
 * Runs a legacy-access sign-up for a claim built elsewhere, without showing anything on screen.
 * newFragment packs the email, token and claim into arguments. onCreateView unpacks them into
 * fields and returns an empty View, and onViewCreated starts the request at once. The callback
 * either posts the token and access under the same sign-in-complete key as the purchase screen, or
 * passes the error to setError.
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
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaim;

public class LegacyAccessSignUpWithClaimFragment extends BaseFragment {

    /**
     * Filled from the arguments in onCreateView and read when the request starts in onViewCreated.
     */
    private String email;
    private String token;
    private ApplicationLegacyAccessClaim claim;

    public static LegacyAccessSignUpWithClaimFragment newFragment(@NonNull final String email, @NonNull final String token, @NonNull final ApplicationLegacyAccessClaim claim) {
        final Bundle  arguments = new Bundle();
        arguments.putString(GLOBAL.IntentKey.EMAIL, email);
        arguments.putString(GLOBAL.IntentKey.TOKEN, token);
        arguments.putSerializable(GLOBAL.IntentKey.CLAIM, claim);

        final LegacyAccessSignUpWithClaimFragment fragment = new LegacyAccessSignUpWithClaimFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        if (arguments == null)
            throw new IllegalArgumentException();

        email = arguments.getString(GLOBAL.IntentKey.EMAIL);
        token = arguments.getString(GLOBAL.IntentKey.TOKEN);
        // Arguments put the claim in as a Serializable, so it comes back as one and is cast.
        claim = (ApplicationLegacyAccessClaim) arguments.getSerializable(GLOBAL.IntentKey.CLAIM);

        // This fragment has no visible content
        return new View(requireContext());
    }

    /**
     * The request starts here because the fields were set in onCreateView, which runs first.
     */
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        startSignUp();
    }

    /**
     * With no visible content to show an alert in, the error is posted to the parent under the
     * invisible-fragment error key.
     */
    @Override
    protected void handleError(@NonNull final Exception error) {
        final Bundle arguments = new Bundle();
        arguments.putSerializable(GLOBAL.IntentKey.ERROR, error);
        getParentFragmentManager().setFragmentResult(GLOBAL.RequestKey.INVISIBLE_FRAGMENT_ERROR, arguments);
    }

    private void onSignUpResult(@NonNull final String token, @Nullable final ApplicationLegacyAccess applicationLegacyAccess, @Nullable final Exception error) {
        if (error != null) {
            setError(error);
        } else {
            completeSignIn(token, applicationLegacyAccess);
        }
    }

    private void completeSignIn(@Nullable final String token, @Nullable final ApplicationLegacyAccess applicationLegacyAccess) {
        final Bundle arguments = new Bundle();
        arguments.putString(GLOBAL.IntentKey.TOKEN, token);
        arguments.putSerializable(GLOBAL.IntentKey.LEGACY_ACCESS, applicationLegacyAccess);
        getParentFragmentManager().setFragmentResult(GLOBAL.RequestKey.APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE, arguments);
    }

    private void startSignUp() {
        requestSignUp(requireContext(), email, token, claim);
    }

    /**
     * The callback reports the token given here, not one taken from the result.
     */
    private void requestSignUp(@NonNull final Context context, @NonNull String email,  @NonNull String token, @NonNull ApplicationLegacyAccessClaim claim) {
        InAppPurchaseHelper.requestApplicationLegacyAccessSignUp(context, email, token, claim, (legacyAccess, error) -> onSignUpResult(token, legacyAccess, error));
    }
}
