/*
 * Collects an order transaction ID, a country and, when that country asks for one, a postcode,
 * then submits them as a legacy-access claim through InAppPurchaseHelper. onCreateView reads the
 * email and token arguments into the view model, builds the country spinner from the
 * purchase-manager configuration and attaches watchers that filter each edit and then call
 * updateValidateButton. The selected country lives in the view model and decides whether the
 * postcode field is shown, which hint it uses and whether validation can be pressed.
 * pressedValidate checks the network, the fields and a forced-error setting before requestSignUp
 * disables the inputs. The callback re-enables them and either shows an error or posts the token
 * and access as a fragment result; cancel and time-out post the same result with nulls.
 */
package com.zenvavo.carmencita.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.zenvavo.carmencita.GLOBAL;
import com.zenvavo.carmencita.R;
import com.zenvavo.carmencita.adapter.general.SingleChoiceSpinnerAdapter;
import com.zenvavo.carmencita.data.Settings;
import com.zenvavo.carmencita.fragment.general.BaseFragment;
import com.zenvavo.carmencita.utility.AppException;
import com.zenvavo.carmencita.utility.Helper;
import com.zenvavo.carmencita.viewmodel.fragment.LegacyAccessSignUpViewModel;
import com.zenvavo.inapppurchasemanager.Const.PostcodeType;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaimWithApplicationPurchase;
import com.zenvavo.inapppurchasemanager.data.Country;
import com.zenvavo.util.Util;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class LegacyAccessSignUpWithApplicationPurchaseFragment extends BaseFragment {

    /**
     * Holds the email, token, selected country and time-out flag, so they outlive view
     * re-creation.
     */
    private LegacyAccessSignUpViewModel viewModel;

    private Button validateButton;

    /**
     * Wraps the transaction ID field; its floating hint is enabled only while the field has focus.
     */
    private TextInputLayout orderIdContainer;
    private TextInputEditText transactionIdInput;
    /**
     * Built when the fragment is constructed, before any view exists. They only reach the views
     * when text changes, which can happen only after onCreateView has assigned them.
     */
    private final TextWatcher transactionIdWatcher = createTransactionIdWatcher();
    private final View.OnFocusChangeListener transactionIdFocusListener = createTransactionIdFocusListener();

    private TextInputEditText postcodeInput;
    /**
     * Hidden with INVISIBLE by clearPostcode, so the space it takes in the layout is kept.
     */
    private TextInputLayout postcodeContainer;
    private final TextWatcher postcodeWatcher = createPostcodeWatcher();
    private final View.OnFocusChangeListener postcodeFocusListener = createPostcodeFocusListener();

    private Spinner countrySpinner;

    /**
     * Email and token go into the arguments bundle so they survive re-creation; onCreateView reads
     * them back from there.
     */
    public static LegacyAccessSignUpWithApplicationPurchaseFragment newFragment(@NonNull final String email, @NonNull final String token) {
        final Bundle  arguments = new Bundle();
        arguments.putString(GLOBAL.IntentKey.EMAIL, email);
        arguments.putString(GLOBAL.IntentKey.TOKEN, token);

        final LegacyAccessSignUpWithApplicationPurchaseFragment fragment = new LegacyAccessSignUpWithApplicationPurchaseFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // Without arguments there is no email or token to build the view model from, so the
        // fragment refuses to continue.
        if (arguments == null)
            throw new IllegalArgumentException();

        final String email  = arguments.getString(GLOBAL.IntentKey.EMAIL);
        final String token  = arguments.getString(GLOBAL.IntentKey.TOKEN);

        // ViewModelProvider scoped to this fragment returns the existing instance on re-creation,
        // so the factory's email and token only take effect the first time.
        final LegacyAccessSignUpViewModel.Factory factory = new LegacyAccessSignUpViewModel.Factory(requireContext(), email, token);
        viewModel = new ViewModelProvider(this, factory).get(LegacyAccessSignUpViewModel.class);

        final View view = inflater.inflate(R.layout.fragment_legacy_access_sign_up_with_purchase, container, false);

        final Context context = view.getContext();

        final List<Country> countries = Helper.getInAppPurchaseManagerConfiguration(context).getCountries();

        List<Pair<String, Country>> sortedCountries = new ArrayList<>();
        for (int i = 0; i < countries.size(); i++) {
            // A Locale with an empty language and the country code gives the country's name in the
            // device's default locale, for example "FR" shows as "France" on an English device.
            final String name = new Locale("", countries.get(i).getCode()).getDisplayCountry();
            sortedCountries.add(Pair.create(name, countries.get(i)));
        }

        final String defaultTopCountry = getString(R.string.legacy_user_country_top_value);
        // The string resource holds a country code; compareCountries moves the entry with that
        // code to the front.
        Collections.sort(sortedCountries, (left, right) -> compareCountries(defaultTopCountry, left, right));
        // The first entry is a prompt with no country
        sortedCountries.add(0, Pair.create(getString(R.string.legacy_user_country_prompt), null));

        final TextView  legacyUserText              = view.findViewById(R.id.legacy_user_text);
        final TextView  emailAddressText            = view.findViewById(R.id.email_address_text);
        final Button    cancelButton                = view.findViewById(R.id.cancel_button);

        validateButton                              = view.findViewById(R.id.validate_button);

        orderIdContainer                            = view.findViewById(R.id.order_id_container);
        transactionIdInput                          = view.findViewById(R.id.transaction_id_input);
        // Both listeners were created at construction and are only attached here, once the field
        // exists.
        transactionIdInput.setOnFocusChangeListener(transactionIdFocusListener);
        transactionIdInput.addTextChangedListener(transactionIdWatcher);

        postcodeContainer = view.findViewById(R.id.postcode_input_container);
        postcodeInput = view.findViewById(R.id.transaction_postcode_input);
        postcodeInput.addTextChangedListener(postcodeWatcher);
        postcodeInput.setOnFocusChangeListener(postcodeFocusListener);

        countrySpinner  = view.findViewById(R.id.transaction_country_input);

        // Each row is a Pair of display name and Country. getView fills the closed spinner and
        // getDropDownView fills the open list, each with its own layout. Both show only the name,
        // so the prompt row with its null country also displays. A recycled convertView is reused
        // rather than inflated again.
        final SingleChoiceSpinnerAdapter<Country> adapter = new SingleChoiceSpinnerAdapter<Country>() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_country_list_item_selected, parent, false);
                }

                Pair<String, Country> currentItem = getItem(position);

                TextView textView = convertView.findViewById(R.id.country_list_item);
                textView.setText(currentItem.first);

                return convertView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_country_list_item, parent, false);
                }

                Pair<String, Country> currentItem = getItem(position);

                TextView textView = convertView.findViewById(R.id.country_list_item);
                textView.setText(currentItem.first);

                return convertView;
            }
        };

        adapter.setData(sortedCountries);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setOnTouchListener((v, event) -> onCountrySpinnerTouch(context, v, event));
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt row whose country is null, so the selection is cleared
                // and the postcode is emptied and hidden.
                if (position <= 0) {
                    viewModel.setSelectedCountry(null);
                    clearPostcode();
                } else {
                    // The cast holds because setData was given only Pair<String, Country> items.
                    final Pair<String, Country> item = (Pair<String, Country>) parent.getItemAtPosition(position);
                    viewModel.setSelectedCountry(item.second);

                    // Any postcode type other than None shows the field; None hides it and empties
                    // any text already typed.
                    if (item.second.getPostcodeType() != PostcodeType.None) {
                        postcodeContainer.setVisibility(View.VISIBLE);
                    } else {
                        clearPostcode();
                    }
                }

                // Both the hint and the button state depend on the country's postcode type, so
                // they are refreshed after every selection.
                postcodeInput.setHint(getPostcodeHint());
                updateValidateButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The string is HTML with the app name substituted in; LinkMovementMethod makes the links
        // inside it clickable.
        legacyUserText.setText(Html.fromHtml(getString(R.string.legacy_user_find_order_id, getString(R.string.app_name))));
        legacyUserText.setMovementMethod(LinkMovementMethod.getInstance());

        emailAddressText.setText(viewModel.getEmail());

        validateButton.setOnClickListener(this::pressedValidate);
        cancelButton.setOnClickListener(this::pressedCancel);

        // Observing with the view's lifecycle detaches the observer when the view is destroyed.
        viewModel.getHasTimedOut().observe(getViewLifecycleOwner(), this::onHasTimedOutChanged);

        return view;
    }

    // Sorts the top country first, the rest by name without accents
    private static int compareCountries(@NonNull final String topCountryCode, @NonNull final Pair<String, Country> left, @NonNull final Pair<String, Country> right) {
        if (left.second.getCode().equals(topCountryCode)) {
            return -1;
        }

        if (right.second.getCode().equals(topCountryCode)) {
            return 1;
        }

        // Accents are stripped because compareTo orders by character code: "Éire" would sort after
        // "Zambia", since É is above Z, but "Eire" sorts before it. The comparison still treats
        // upper and lower case differently.
        final String leftName = StringUtils.stripAccents(left.first);
        final String rightName = StringUtils.stripAccents(right.first);
        return leftName.compareTo(rightName);
    }

    /**
     * Touching the spinner takes focus from the text fields and hides the keyboard. Returning
     * false leaves the touch unconsumed, so the spinner still opens its list.
     */
    private boolean onCountrySpinnerTouch(@NonNull final Context context, @NonNull final View view, @NonNull final MotionEvent motionEvent) {
        countrySpinner.requestFocusFromTouch();
        final InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        return false;
    }

    /**
     * Cancelling posts the completion result with a null token and null access.
     */
    public void pressedCancel(final View button) {
        completeSignIn(null, null);
    }

    public void pressedValidate(final View button) {
        final Context context = button.getContext();
        if (!Util.isNetworkAvailable(context)) {
            setError(new Exception(getString(R.string.alert_message_network_offline_base)));
            return;
        }

        final String email = viewModel.getEmail();
        final String token = viewModel.getToken();
        // Trimmed as updateValidateButton does, so a value of only spaces counts as missing.
        final String transactionId = transactionIdInput.getText().toString().trim();
        final Country country = viewModel.getSelectedCountry();
        final String countryCode = country.getCode();
        final String postcode = postcodeInput.getText().toString().trim();
        final PostcodeType postcodeType = country.getPostcodeType();

        // Transaction ID and country code must be non-empty; the postcode may be empty unless the
        // country's type is Required.
        if (Util.nullOrEmpty(transactionId) || Util.nullOrEmpty(countryCode) || (postcodeType == PostcodeType.Required && Util.nullOrEmpty(postcode))) {
            final String message = getString(R.string.screen_legacy_access_sign_up_with_purchase_error_message_missing_fields);
            setError(new Exception(message));
            return;
        }

        final Settings settings = Settings.getInstance();
        // With the forced-error setting at All, the helper's exception is shown and no request is
        // sent.
        if (settings.getApiForcedError(context) == GLOBAL.ApiForcedError.All) {
            final Exception apiError = Helper.getApiForcedError(context);
            setError(apiError);
            return;
        }

        requestSignUp(context, email, token, transactionId, countryCode, postcode);
    }

    /**
     * Only true opens the alert; the false written back after dismissal does nothing here.
     */
    private void onHasTimedOutChanged(Boolean hasTimedOut) {
        if (hasTimedOut) {
            showTimeOutAlert();
        }
    }

    /**
     * Resetting the flag stops the alert from reopening when LiveData redelivers its last value to
     * a new observer.
     */
    private void onTimeOutAlertDismissed(@NonNull final DialogInterface dialog, final int button) {
        completeSignIn(null, null);
        viewModel.setHasTimedOut(false);
    }

    /**
     * Inputs are re-enabled on both outcomes. An error is wrapped in an AppException that carries
     * this screen's title and the original message.
     */
    private void onSignUpResult(@NonNull final String token, @Nullable final ApplicationLegacyAccess applicationLegacyAccess, @Nullable final Exception error) {
        setInputsEnabled(true);

        if (error != null) {
            final String title = getString(R.string.screen_legacy_access_sign_up_with_purchase_error_title);
            final Exception appException = new AppException(title, error.getMessage());
            setError(appException);
        } else {
            completeSignIn(token, applicationLegacyAccess);
        }
    }

    /**
     * Delivers the outcome to the parent fragment manager under the sign-in-complete key; null
     * token and access mean cancel or time-out.
     */
    private void completeSignIn(@Nullable final String token, @Nullable final ApplicationLegacyAccess applicationLegacyAccess) {
        final Bundle arguments = new Bundle();
        arguments.putString(GLOBAL.IntentKey.TOKEN, token);
        arguments.putSerializable(GLOBAL.IntentKey.LEGACY_ACCESS, applicationLegacyAccess);
        getParentFragmentManager().setFragmentResult(GLOBAL.RequestKey.APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE, arguments);
    }

    private void showTimeOutAlert() {
        final String title = getString(R.string.general_alert_title_error);
        final String message = getString(R.string.screen_legacy_access_sign_up_with_purchase_error_message_time_out);
        // Dismissing the alert goes to onTimeOutAlertDismissed.
        Helper.showAlert(requireContext(), title, message, false, this::onTimeOutAlertDismissed);
    }

    private void requestSignUp(@NonNull final Context context, @NonNull String email,  @NonNull String token, @NonNull String transactionId, @NonNull String countryCode, @NonNull String postcode) {
        // Inputs stay disabled until onSignUpResult runs, which stops a second submission while
        // the request is pending.
        setInputsEnabled(false);

        final ApplicationLegacyAccessClaimWithApplicationPurchase applicationLegacyAccessClaimWithApplicationPurchase = new ApplicationLegacyAccessClaimWithApplicationPurchase(transactionId, countryCode, postcode);

        // The callback reports the token passed in here, not one taken from the result.
        InAppPurchaseHelper.requestApplicationLegacyAccessSignUp(context, email, token, applicationLegacyAccessClaimWithApplicationPurchase, (legacyAccess, error) -> onSignUpResult(token, legacyAccess, error));
    }

    /**
     * Only the button and the two text fields are toggled. The country spinner stays enabled, so
     * enabling checks the inputs again before the button is usable.
     */
    private void setInputsEnabled(final boolean enabled) {
        validateButton.setEnabled(enabled);
        transactionIdInput.setEnabled(enabled);
        postcodeInput.setEnabled(enabled);
        if (enabled) {
            updateValidateButton();
        }
    }

    /**
     * Enabled only when a country is selected, the trimmed transaction ID is non-empty, and the
     * trimmed postcode is non-empty if the type is Required. For example, Required with postcode "
     * " trims to "", so the button is disabled.
     */
    private void updateValidateButton() {
        final String transactionId = transactionIdInput.getText().toString().trim();
        final String postcode = postcodeInput.getText().toString().trim();

        final Country country = viewModel.getSelectedCountry();
        if (country == null) {
            validateButton.setEnabled(false);
            return;
        }

        final PostcodeType postcodeType = country.getPostcodeType();

        final boolean missingTransactionId = Util.nullOrEmpty(transactionId);
        final boolean missingPostcode = Util.nullOrEmpty(postcode) && (postcodeType == PostcodeType.Required);

        validateButton.setEnabled(!missingTransactionId && !missingPostcode);
    }

    @NonNull
    private View.OnFocusChangeListener createTransactionIdFocusListener() {
        return (view, isFocused) -> onTransactionIdFocusChanged(view, isFocused);
    }

    @NonNull
    private TextWatcher createTransactionIdWatcher() {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // If the whole text fails the allowed-characters pattern, it is upper-cased and every
            // match of the replace pattern is removed, replacing the entire content. Changing the
            // Editable here calls afterTextChanged again with the cleaned text, which then
            // normally matches and stops. The patterns are compiled again on every edit.
            @Override
            public void afterTextChanged(Editable s) {
                final String value = s.toString();
                final String allowedCharacters = getString(R.string.legacy_input_transaction_id_allowed_characters);
                final String replacePattern = getString(R.string.legacy_input_transaction_id_replace_pattern);

                final Pattern pattern = Pattern.compile(allowedCharacters);
                final Matcher matcher = pattern.matcher(value);

                if (!matcher.matches()) {
                    final String upperValue = value.toUpperCase();
                    final String newValue = upperValue.replaceAll(replacePattern, "");
                    s.replace(0, s.length(), newValue);
                }

                updateValidateButton();
            }
        };
    }

    /**
     * With no country there is nothing to hint at, so the hint is empty. Otherwise Required gets
     * its own hint and every other type gets the general one.
     */
    private String getPostcodeHint() {
        final Country country = viewModel.getSelectedCountry();

        if (country == null) {
            return "";
        }

        final PostcodeType postcodeType = country.getPostcodeType();

        final int hintStringId;
        if (postcodeType == PostcodeType.Required) {
            hintStringId = R.string.legacy_user_postcode_required_hint;
        } else {
            hintStringId = R.string.legacy_user_postcode_hint;
        }

        return getString(hintStringId);
    }

    @NonNull
    private View.OnFocusChangeListener createPostcodeFocusListener() {
        return (view, isFocused) -> onPostcodeFocusChanged(view, isFocused);
    }

    @NonNull
    private TextWatcher createPostcodeWatcher() {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Same filtering as the transaction ID field, using the postcode pattern resources.
            @Override
            public void afterTextChanged(Editable s) {
                final String value = s.toString();
                final String allowedCharacters = getString(R.string.legacy_input_postcode_allowed_characters);
                final String replacePattern = getString(R.string.legacy_input_postcode_replace_pattern);

                final Pattern pattern = Pattern.compile(allowedCharacters);
                final Matcher matcher = pattern.matcher(value);

                if (!matcher.matches()) {
                    final String upperValue = value.toUpperCase();
                    final String newValue = upperValue.replaceAll(replacePattern, "");
                    s.replace(0, s.length(), newValue);
                }

                updateValidateButton();
            }
        };
    }

    /**
     * Setting empty text fires the postcode watcher, which re-runs updateValidateButton.
     */
    private void clearPostcode() {
        postcodeContainer.setVisibility(View.INVISIBLE);
        postcodeInput.setText("");
    }

    private void onTransactionIdFocusChanged(@NonNull View view, boolean isFocused) {
        // The container's floating hint shows only while focused; on blur the field's own
        // placeholder hint is set instead.
        orderIdContainer.setHintEnabled(isFocused);

        if (isFocused) {
            orderIdContainer.setHint(getString(R.string.legacy_user_transaction_id_input_hint));
        } else {
            transactionIdInput.setHint(getString(R.string.legacy_user_transaction_id_hint));
        }
    }

    private void onPostcodeFocusChanged(@NonNull View view, boolean isFocused) {
        // The postcode hint is set only on country selection and on blur, so leaving the field
        // restores it.
        if (!isFocused) {
            postcodeInput.setHint(getPostcodeHint());
        }
    }
}
