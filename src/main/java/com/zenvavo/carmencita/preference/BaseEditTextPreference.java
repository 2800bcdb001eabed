/*
 * Extends the androidx text preference so that an android:inputType from XML is applied to the
 * dialog's EditText, and password-style input types hide the stored value. The constructor chain
 * funnels into the four-argument form. That form reads the input type, registers a bind listener
 * that reconfigures the field on each bind, and optionally installs the nested summary provider.
 * Both the bind listener and the summary provider call isPasswordPreference, so the stored input
 * type decides what the dialog field and the list summary show.
 */
package com.zenvavo.carmencita.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.core.content.res.TypedArrayUtils;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.zenvavo.carmencita.R;

public class BaseEditTextPreference extends EditTextPreference {

    /**
     * Raw input type bits read from XML; 0 leaves the EditText's own input type untouched.
     */
    private final int inputType;

    public BaseEditTextPreference(Context context) {
        this(context, null);
    }

    @SuppressLint("RestrictedApi")
    public BaseEditTextPreference(Context context, AttributeSet attrs) {
        // Uses the app theme's editTextPreferenceStyle attribute when it resolves, otherwise the
        // platform attribute, as the default style for the rest of the chain.
        this(context, attrs, TypedArrayUtils.getAttr(context, R.attr.editTextPreferenceStyle,
                android.R.attr.editTextPreferenceStyle));
    }

    public BaseEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BaseEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.BaseEditTextPreference, defStyleAttr, defStyleRes);

        // 0 means no input type was given.
        inputType = a.getInt(R.styleable.BaseEditTextPreference_android_inputType, 0);

        // Runs each time the dialog binds its EditText, so the input type and the password
        // clearing are reapplied every time the dialog opens.
        setOnBindEditTextListener(editText -> configureEditText(editText));

        a.recycle();

        // A second read targets the androidx EditTextPreference styleable, which holds the
        // simple-summary flag; the first array must be recycled before this.
        a = context.obtainStyledAttributes(
                attrs,
                R.styleable.EditTextPreference, defStyleAttr, defStyleRes);

        // The simple-summary flag defaults to false, leaving no summary provider.
        boolean useSimpleSummaryProvider = a.getBoolean(R.styleable.EditTextPreference_useSimpleSummaryProvider, false);

        if (useSimpleSummaryProvider) {
            // Installs this class's provider, which masks passwords, in place of any provider
            // already set.
            setSummaryProvider(SimpleSummaryProvider.getInstance());
        }

        a.recycle();
    }

    public boolean isPasswordPreference() {
        // Splits the bits into class and variation: for example, TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD (0x81) gives class 0x1 and variation 0x80, so this returns
        // true.
        int classType = inputType & InputType.TYPE_MASK_CLASS;
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        if (classType == InputType.TYPE_CLASS_TEXT) {
            return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        } else if (classType == InputType.TYPE_CLASS_NUMBER) {
            return variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        }
        // Any other class, including 0 when no type was given, counts as not a password.
        return false;
    }

    private void configureEditText(EditText editText) {

        if (inputType != 0) {
            editText.setInputType(inputType);
        }

        if (isPasswordPreference()) {

            // Empties the field so the saved password is not shown in the dialog; the user enters
            // the value afresh.
            editText.setText(null);

        }

    }

    /* Summary Provider */

    public static final class SimpleSummaryProvider implements Preference.SummaryProvider<BaseEditTextPreference> {

        private static SimpleSummaryProvider instance;

        private SimpleSummaryProvider() { }

        /**
         * Lazily creates one shared instance on first call and returns it afterwards.
         */
        public static SimpleSummaryProvider getInstance() {
            if (instance == null) {
                instance = new SimpleSummaryProvider();
            }
            return instance;
        }

        @Override
        public CharSequence provideSummary(BaseEditTextPreference preference) {
            // The order matters: an empty or null value shows the not-set text even for password
            // preferences. Only a non-empty password gets the fixed masking string instead of the
            // value.
            if (TextUtils.isEmpty(preference.getText())) {
                return preference.getContext().getString(R.string.not_set);
            } else if (preference.isPasswordPreference()) {
                return preference.getContext().getString(R.string.general_obfuscated_text);
            } else {
                return preference.getText();
            }
        }

    }

}
