/*
 * Runs a fragment-driven flow that deletes one legacy access record, taken from the launching
 * intent. Hosted fragments report back through fragment results. A completed sign-in or a sign-up
 * request supplies an email and token, and these open the deletion fragment only when the email
 * matches the launched record, ignoring case; otherwise an alert is shown. The deletion result
 * finishes the activity, setting RESULT_OK only when something was deleted. An error result clears
 * the back stack and is passed to setError.
 */
package com.zenvavo.carmencita.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvavo.carmencita.GLOBAL;
import com.zenvavo.carmencita.R;
import com.zenvavo.carmencita.activities.general.BaseActivity;
import com.zenvavo.carmencita.fragment.LegacyAccessDeletionFragment;
import com.zenvavo.carmencita.utility.Helper;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;

public class ApplicationLegacyAccessDeletionActivity extends BaseActivity
{
    /**
     * Set from the intent extras in onCreate before any listener is registered;
     * showDeletionIfMatching compares every incoming email against it.
     */
    private ApplicationLegacyAccess legacyAccess;

    private Fragment getContainerFragment()
    {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void onSignInComplete(@SuppressWarnings("unused") @NonNull String requestKey, @NonNull Bundle result)
    {
        @Nullable String token = result.getString(GLOBAL.IntentKey.TOKEN);
        @Nullable ApplicationLegacyAccess access = (ApplicationLegacyAccess)result.getSerializable(GLOBAL.IntentKey.LEGACY_ACCESS);
        // A missing token or access ends the flow without setting a result, so the caller receives
        // RESULT_CANCELED.
        if(token == null || access == null)
        {
            finishWithResult(false);
        }
        else
        {
            // The email checked is the one on the access returned by sign-in, not on the launched
            // record.
            showDeletionIfMatching(access.getEmail(), token);
        }
    }

    private void onSignUpRequired(@SuppressWarnings("unused") @NonNull String requestKey, @NonNull Bundle result)
    {
        String email = result.getString(GLOBAL.IntentKey.EMAIL);

        String token = result.getString(GLOBAL.IntentKey.TOKEN);

        showDeletionIfMatching(email, token);
    }

    private void onDeletionComplete(@SuppressWarnings("unused") @NonNull String requestKey, @NonNull Bundle result)
    {
        boolean deleted = result.getBoolean(GLOBAL.IntentKey.DELETED);

        finishWithResult(deleted);
    }

    private void onInvisibleFragmentError(@SuppressWarnings("unused") @NonNull String requestKey, @NonNull Bundle result)
    {
        // Popping every back stack entry returns the container to the first fragment, which was
        // added without an entry, before the error is reported.
        clearBackStack();

        @SuppressWarnings("SerializableStoresNonSerializable")
        Exception error = (Exception)result.getSerializable(GLOBAL.IntentKey.ERROR);

        setError(error);
    }

    private void finishWithResult(boolean deleted)
    {
        // Without setResult the caller sees the default RESULT_CANCELED.
        if(deleted)
        {
            setResult(RESULT_OK);
        }

        finish();
    }

    private void showDeletionIfMatching(@NonNull String email, @NonNull String token)
    {
        if(!email.equalsIgnoreCase(legacyAccess.getEmail()))
        {
            Helper.showAlert(this, getString(R.string.alert_title_legacy_access_does_not_exist), getString(R.string.alert_message_legacy_access_does_not_exist));
        }
        else
        {
            showDeletionFragment(email, token);
        }
    }

    private void showDeletionFragment(@NonNull String email, @NonNull String token)
    {
        showFragment(LegacyAccessDeletionFragment.newFragment(email, token));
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
     * The first fragment is added with no back stack entry. Later fragments replace the current
     * one, and allowStateLoss here only decides whether the replacement is pushed on the back
     * stack, which showFragmentWithTag always asks for, so Back returns to the previous fragment.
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

    /**
     * Builds the activity's launch intent carrying the access under "LEGACY_ACCESS".
     */
    public static Intent newIntent(@NonNull Context context, @NonNull ApplicationLegacyAccess legacyAccess)
    {
        Intent intent = new Intent(context, ApplicationLegacyAccessDeletionActivity.class);
        intent.putExtra(GLOBAL.IntentKey.LEGACY_ACCESS, legacyAccess);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_legacy_access);

        Bundle extras = getIntent().getExtras();

        // Extras are required; newIntent supplies the access under the key read below.
        if(extras == null)
        {
            throw new IllegalArgumentException();
        }

        legacyAccess = (ApplicationLegacyAccess)extras.getSerializable(GLOBAL.IntentKey.LEGACY_ACCESS);

        FragmentManager mgr = getSupportFragmentManager();
        // Listeners are tied to this activity's lifecycle, so a result that arrives while it is
        // stopped is delivered once it is started again.
        mgr.setFragmentResultListener(GLOBAL.RequestKey.APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE, this, this::onSignInComplete);
        mgr.setFragmentResultListener(GLOBAL.RequestKey.APPLICATION_LEGACY_ACCESS_SIGN_UP_REQUIRED, this, this::onSignUpRequired);
        mgr.setFragmentResultListener(GLOBAL.RequestKey.APPLICATION_LEGACY_ACCESS_DELETION_COMPLETE, this, this::onDeletionComplete);
        mgr.setFragmentResultListener(GLOBAL.RequestKey.INVISIBLE_FRAGMENT_ERROR, this, this::onInvisibleFragmentError);
    }
}
