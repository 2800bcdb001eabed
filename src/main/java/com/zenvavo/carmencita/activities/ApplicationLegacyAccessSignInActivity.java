/*
 * Drives a fragment flow that signs a user in to legacy access or, when sign-up is needed, chooses
 * how they sign up. A sign-in result finishes the activity, with RESULT_OK only when an access
 * came back. A sign-up request sends legacy users to a claim fragment. That claim is built from a
 * legacy in-app purchase when one exists, or else from the Firebase installation ID on a legacy
 * install. Everyone else goes to a purchase fragment. Failures reported by a fragment clear the
 * back stack first, and every failure, including one raised while building a claim, ends in
 * setError.
 */
package com.zenvavo.carmencita.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvavo.carmencita.GLOBAL;
import com.zenvavo.carmencita.R;
import com.zenvavo.carmencita.activities.general.BaseActivity;
import com.zenvavo.carmencita.fragment.LegacyAccessSignUpWithApplicationPurchaseFragment;
import com.zenvavo.carmencita.fragment.LegacyAccessSignUpWithClaimFragment;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaim;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaimWithInAppPurchase;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaimWithLegacyInstall;
import com.zenvavo.inapppurchasemanager.data.Purchase;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.installations.FirebaseInstallations;

public class ApplicationLegacyAccessSignInActivity extends BaseActivity
{
    private Fragment getContainerFragment()
    {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void onSignInComplete(@SuppressWarnings("unused") @NonNull String requestKey, @NonNull Bundle result)
    {
        @Nullable ApplicationLegacyAccess access = (ApplicationLegacyAccess)result.getSerializable(GLOBAL.IntentKey.LEGACY_ACCESS);

        finishWithAccess(access);
    }

    private void onSignUpRequired(@SuppressWarnings("unused") @NonNull String requestKey, @NonNull Bundle result)
    {
        String email = result.getString(GLOBAL.IntentKey.EMAIL);

        String token = result.getString(GLOBAL.IntentKey.TOKEN);

        startSignUp(email, token);
    }

    private void onInvisibleFragmentError(@SuppressWarnings("unused") @NonNull String requestKey, @NonNull Bundle result)
    {
        clearBackStack();

        @SuppressWarnings("SerializableStoresNonSerializable")
        Exception error = (Exception)result.getSerializable(GLOBAL.IntentKey.ERROR);

        setError(error);
    }

    /**
     * Lets the failure lambda in startSignUp report through the activity passed in.
     */
    private static void reportError(ApplicationLegacyAccessSignInActivity activity, Exception error)
    {
        activity.setError(error);
    }

    private void signUpWithInstallClaim(String email, String token, String installId)
    {
        ApplicationLegacyAccessClaim claim = new ApplicationLegacyAccessClaimWithLegacyInstall(installId);

        showClaimFragment(email, token, claim);
    }

    private void finishWithAccess(ApplicationLegacyAccess access)
    {
        // A null access leaves the default RESULT_CANCELED.
        if(access != null)
        {
            setResult(RESULT_OK);
        }

        finish();
    }

    private void startSignUp(@NonNull String email, @NonNull String token)
    {
        // Legacy users claim access they already have; anyone else is offered a purchase.
        if(InAppPurchaseHelper.isLegacyUser(this))
        {
            // A failure while building the claim is shown as an error instead of opening a
            // fragment.
            claimLegacyAccess(email, token, (Exception error) -> reportError(ApplicationLegacyAccessSignInActivity.this, error));
        }
        else
        {
            showPurchaseFragment(email, token);
        }
    }

    private void showClaimFragment(@NonNull String email, @NonNull String token, @NonNull ApplicationLegacyAccessClaim claim)
    {
        showFragment(LegacyAccessSignUpWithClaimFragment.newFragment(email, token, claim));
    }

    private void showPurchaseFragment(@NonNull String email, @NonNull String token)
    {
        showFragment(LegacyAccessSignUpWithApplicationPurchaseFragment.newFragment(email, token));
    }

    private void clearBackStack()
    {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void showFragment(Fragment fragment)
    {
        this.showFragmentWithTag(fragment, null);
    }

    private void showFragmentWithTag(Fragment fragment, @Nullable String tag)
    {
        this.commitFragment(fragment, tag, true);
    }

    /**
     * The first fragment is added without a back stack entry. Later ones replace it and, because
     * showFragmentWithTag always passes true, are pushed on the back stack so Back returns to the
     * previous fragment.
     */
    private void commitFragment(Fragment fragment, @Nullable String tag, boolean allowStateLoss)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if(getContainerFragment() == null)
        {
            transaction.add(R.id.fragment_container, fragment, tag);
        }
        else
        {
            transaction.replace(R.id.fragment_container, fragment, tag);

            if(allowStateLoss)
            {
                transaction.addToBackStack(tag);
            }
        }

        transaction.commit();
    }

    private void claimLegacyAccess(@NonNull String email, @NonNull String token, @NonNull OnFailureListener onFailureListener)
    {
        // A legacy purchase takes precedence over a legacy install; the claim uses the purchase's
        // product name and purchase token.
        Purchase legacyInAppPurchase = InAppPurchaseHelper.getLegacyInAppPurchase(this);

        if(legacyInAppPurchase != null)
        {
            ApplicationLegacyAccessClaim claim = new ApplicationLegacyAccessClaimWithInAppPurchase(
                    legacyInAppPurchase.getProduct().getName(),
                    legacyInAppPurchase.getPurchaseToken());

            showClaimFragment(email, token, claim);
        }
        else if(InAppPurchaseHelper.isLegacyInstall(this))
        {
            // The installation ID arrives asynchronously. On success the claim fragment opens with
            // it, and on failure the same listener that reports the other claim errors runs.
            FirebaseInstallations.getInstance().getId()
                    .addOnSuccessListener((id) -> signUpWithInstallClaim(email, token, id))
                    .addOnFailureListener(onFailureListener);
        }
        else
        {
            // With neither a legacy purchase nor a legacy install, the listener fails at once with
            // a localized message.
            onFailureListener.onFailure(new Exception(getString(R.string.alert_message_invalid_legacy_access_claim)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_legacy_access);

        FragmentManager mgr = getSupportFragmentManager();
        // Only sign-in completion and errors end the flow; a sign-up request continues it with
        // another fragment.
        mgr.setFragmentResultListener(GLOBAL.RequestKey.APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE, this, this::onSignInComplete);
        mgr.setFragmentResultListener(GLOBAL.RequestKey.APPLICATION_LEGACY_ACCESS_SIGN_UP_REQUIRED, this, this::onSignUpRequired);
        mgr.setFragmentResultListener(GLOBAL.RequestKey.INVISIBLE_FRAGMENT_ERROR, this, this::onInvisibleFragmentError);
    }
}
