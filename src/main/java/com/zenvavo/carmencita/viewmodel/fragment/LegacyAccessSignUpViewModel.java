/*
 * Holds the email and sign-in token for a legacy-access sign-up screen, along with the country the
 * user picks, and reports through a LiveData flag when a countdown runs out. The constructor reads
 * the timeout length in seconds from Settings, then builds and starts the timer at once, so the
 * countdown begins as soon as the model is created. When the timer finishes it sets the flag to
 * true, and onCleared cancels the timer. The nested Factory passes its context, email and token
 * straight to the constructor.
 */
package com.zenvavo.carmencita.viewmodel.fragment;

import android.content.Context;
import android.os.CountDownTimer;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenvavo.carmencita.data.Settings;
import com.zenvavo.inapppurchasemanager.data.Country;

public class LegacyAccessSignUpViewModel extends ViewModel {
    @NonNull
    private final String token;
    @NonNull
    private final String email;

    private final long timeOutSeconds;
    private final CountDownTimer timeOutTimer;
    /**
     * Starts as false and is set to true by the timer's onFinish through setHasTimedOut.
     */
    private final MutableLiveData<Boolean> timedOut = new MutableLiveData<>(false);

    public static class Factory implements ViewModelProvider.Factory {
        @NonNull
        private final Context context;
        @NonNull
        private final String token;
        @NonNull
        private final String email;

        public Factory(@NonNull Context context, @NonNull String email, @NonNull String token) {
            this.context = context;
            this.email = email;
            this.token = token;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Any requested class that this class can be assigned to is accepted, meaning this
            // class or one of its supertypes; any other class ends in IllegalArgumentException.
            if (modelClass.isAssignableFrom(LegacyAccessSignUpViewModel.class)) {
                return (T) new LegacyAccessSignUpViewModel(context, email, token);
            }
            throw new IllegalArgumentException();
        }
    }

    public LegacyAccessSignUpViewModel(@NonNull Context context, @NonNull String email, @NonNull String token) {
        this.email = email;
        this.token = token;

        // This must be read before createTimeOutTimer runs, because the timer's length is computed
        // from timeOutSeconds when the timer is built.
        this.timeOutSeconds = Settings.getInstance().getLegacyAccessSignUpTimeOut(context);

        CountDownTimer timer = createTimeOutTimer();
        // start() returns the same timer, so the field holds the running instance that onCleared
        // later cancels.
        this.timeOutTimer = timer.start();
    }

    public String getEmail() {
        return email;
    }

    public LiveData<Boolean> getHasTimedOut() {
        return timedOut;
    }

    private Country selectedCountry;

    public Country getSelectedCountry() {
        return selectedCountry;
    }

    public void setSelectedCountry(Country selectedCountry) {
        this.selectedCountry = selectedCountry;
    }

    public String getToken() {
        return token;
    }

    public void setHasTimedOut(boolean hasTimedOut) {
        this.timedOut.setValue(hasTimedOut);
    }

    @Override
    protected void onCleared() {
        // A view model that is gone no longer counts down.
        timeOutTimer.cancel();
    }

    private CountDownTimer createTimeOutTimer() {
        // The length in milliseconds is 1000 times the seconds, so 90 seconds gives 90000 ms.
        // Ticks come each second but do nothing.
        return new CountDownTimer(1000L * timeOutSeconds, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                setHasTimedOut(true);
            }
        };
    }
}
