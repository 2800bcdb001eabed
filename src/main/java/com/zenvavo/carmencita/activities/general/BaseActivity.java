/*
 * Gives subclass activities a debug options menu and one way to report errors. setError can be
 * called from any thread. Off the main thread it hands itself to runOnUiThread, so the LiveData
 * value is always set on the main thread. The observer attached in onPostCreate shows each
 * non-null error as an alert and then resets the value to null. Choosing the debug item opens the
 * debug settings activity for a result, and a returned flag for a changed migration phase finishes
 * every activity in the task affinity.
 */
package com.zenvavo.carmencita.activities.general;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import com.zenvavo.carmencita.GLOBAL;
import com.zenvavo.carmencita.R;
import com.zenvavo.carmencita.activities.DebugSettingsActivity;
import com.zenvavo.carmencita.utility.AppException;
import com.zenvavo.carmencita.utility.Helper;
import com.zenvavo.util.Util;

public abstract class BaseActivity extends AppCompatActivity
{
    protected static final class RequestCode
    {
        public static final int DEBUG_SETTINGS = 9003;
    }

    /**
     * Starts as null, so the first value delivered to the observer is skipped by
     * handlePendingError's null check.
     */
    private final MutableLiveData<Exception> errorLiveData = new MutableLiveData<>(null);

    private void openDebugSettings()
    {
        startActivityForResult(new Intent(this, DebugSettingsActivity.class), RequestCode.DEBUG_SETTINGS);
    }

    private void handlePendingError(Exception e)
    {
        if(e != null)
        {
            handleError(e);
            // Setting the value back to null means a later read or a newly attached observer sees
            // null rather than the error that was already shown.
            errorLiveData.setValue(null);
        }
    }

    private void postError(Exception e)
    {
        setError(e);
    }

    private void finishAllActivities()
    {
        finishAffinity();
    }

    protected void setError(@NonNull Exception e)
    {
        if(!Util.isMainThread())
        {
            // LiveData.setValue has to run on the main thread, so calls from other threads are
            // posted there and come back through postError into this method.
            runOnUiThread(()-> postError(e));
        }
        else
        {
            this.errorLiveData.setValue(e);
        }
    }

    protected void setError(@NonNull String message)
    {
        setError(new Exception(message));
    }

    protected void handleError(@NonNull Exception e)
    {
        AppException displayException = Helper.getAppException(this, e);

        Helper.showAlert(this, displayException.getTitle(), displayException.getMessage());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results return here before the request code is checked.
        if(resultCode != RESULT_OK)
            return;

        switch(requestCode)
        {
            case RequestCode.DEBUG_SETTINGS:

                if(data.getBooleanExtra(GLOBAL.IntentKey.CHANGED_SUBSCRIPTION_MIGRATION_PHASE, false))
                    finishAllActivities();

                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.debug, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.debug:

                openDebugSettings();

                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The observer is registered after onCreate with the activity as lifecycle owner, so
        // alerts are delivered only while the activity is at least started.
        errorLiveData.observe(this, this::handlePendingError);
    }
}
