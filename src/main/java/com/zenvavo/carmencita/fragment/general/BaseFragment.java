/*
 * Routes errors through a LiveData. setError puts the exception into it on the main thread, and
 * the observer registered in onCreate hands it to handleError and then clears it to null. Because
 * the observer is bound to this fragment's lifecycle, an error set while the fragment is stopped
 * waits and is shown once the fragment is active again.
 */
package com.zenvavo.carmencita.fragment.general;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.zenvavo.carmencita.utility.AppException;
import com.zenvavo.carmencita.utility.Helper;
import com.zenvavo.util.Util;

/**
 * Error handling as BaseActivity has it: setError from any thread, handled on the main thread by
 * the overridable handleError.
 */
public abstract class BaseFragment extends Fragment
{
    private final MutableLiveData<Exception> errorLiveData = new MutableLiveData<>(null);

    private void handlePendingError(Exception e)
    {
        if(e != null)
        {
            handleError(e);
            // Clearing to null keeps the same error from being shown a second time when the
            // observer becomes active again.
            errorLiveData.setValue(null);
        }
    }

    protected void setError(@NonNull Exception e)
    {
        if(!Util.isMainThread())
        {
            requireActivity().runOnUiThread(() -> errorLiveData.setValue(e));
        }
        else
        {
            errorLiveData.setValue(e);
        }
    }

    protected void handleError(@NonNull Exception e)
    {
        AppException displayException = Helper.getAppException(requireContext(), e);

        Helper.showAlert(requireContext(), displayException.getTitle(), displayException.getMessage());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        errorLiveData.observe(this, this::handlePendingError);
    }
}
