/*
 * Settings screen inflated from the preferences XML, with a footer toolbar whose Done button
 * closes it. refreshPreferenceScreen rebuilds the screen. It keeps only one of the create or
 * delete legacy-access entries, depending on whether legacy access exists, and attaches click
 * listeners to the reset and legacy entries and change listeners to the others. Reset, create and
 * delete each go through a confirmation dialog. Create and delete start other activities for a
 * result: onActivityResult rebuilds the screen after deletion and closes it after creation. A
 * factory reset clears the native calculator state, rewrites the default preferences and closes
 * the screen.
 */
package com.zenvavo.carmencita.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import com.zenvavo.carmencita.R;
import com.zenvavo.carmencita.calccore.CalcCore;
import com.zenvavo.carmencita.calccore.CalcCorePreferences;
import com.zenvavo.carmencita.utility.Helper;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.Settings;

public class Preferences extends PreferenceActivity {
	

	/**
	 * Used only by resetCalculator to write the default calculator preferences and copy them into
	 * Android preferences.
	 */
	private CalcCorePreferences calcPreferences = new CalcCorePreferences();

    private void resetCalculator() {
    	
        // The native state is reset first, then the defaults are written, then they are copied
        // into the Android preferences, and only after that does the screen close.
        CalcCore.jniTotalReset();
        calcPreferences.setDefaultPrefs(getBaseContext());        	
        calcPreferences.calculatorPreferencesToAndroidPreferences(getBaseContext());

        finish();
    }

	private void onDoneClicked(View v) {
		finish();
	}

	private void onLegacyAccessAccepted(DialogInterface dialog, int which) {
		startLegacySignIn();
	}

	private void onLegacyDeleteConfirmed(DialogInterface dialog, int which) {
		startLegacyDeletion();
	}

	private void onFactoryResetConfirmed(DialogInterface dialog, int which) {
		resetCalculator();
	}

	private boolean onFactoryResetClicked(Preference preference) {
		showFactoryResetDialog();
		// Returning false reports the click as not consumed, so the preference's default click
		// handling still runs after the dialog opens.
		return false;
	}

	private boolean onDeleteLegacyClicked(Preference preference) {
		showDeleteLegacyDialog();
		return false;
	}

	private boolean onCreateLegacyClicked(Preference preference) {
		showLegacyTermsDialog();
		return false;
	}

	private static boolean onListPreferenceChanged(Preference preference,
								   Object newValue
	) {
		// The stored value is parsed and used directly as an index into the entries, so entry
		// values must be "0", "1", and so on in entry order; for example, "2" sets the summary to
		// entries[2]. A non-numeric value throws NumberFormatException.
		int prefValue = Integer.valueOf((String) newValue);
		ListPreference listPreference = (ListPreference) preference;
		
		// Set the summary to reflect the new value.
		preference.setSummary(listPreference.getEntries()[prefValue]);

		// Returning true lets the new value be persisted.
		return true;
	}

	private static boolean onBooleanPreferenceChanged(Preference preference,
									  Object newValue
	) {
		// Accepts every change without looking at it.
		return true;
	}

	private void startLegacyDeletion() {
		try {
			// Any exception while reading the legacy access or building the intent shows an error
			// alert instead of starting the deletion.
			Settings settings = Settings.getInstance();

			Intent intent = ApplicationLegacyAccessDeletionActivity.newIntent(this, settings.getApplicationLegacyAccess(this));

			startActivityForResult(intent, RequestCode.LEGACY_ACCOUNT_DELETION);
		} catch (Exception e) {
			e.printStackTrace();
			Helper.showErrorAlert(this, e);
		}
	}

	private void showLegacyTermsDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.alert_add_legacy_access_title))
				.setMessage(getString(R.string.alert_add_legacy_access_message))
				.setPositiveButton(
						R.string.legacy_user_terms_accept_button,
						(dialog, which) -> onLegacyAccessAccepted(dialog, which)
				)
				.setNegativeButton(getString(R.string.cancel), null)
				.setCancelable(false)
				.show();
	}

	private void showDeleteLegacyDialog() {

		// True when either a legacy purchase or a legacy install is found; when both are absent,
		// the dialog shows the "from purchase" message instead.
		boolean hasLegacyInAppPurchase = InAppPurchaseHelper.hasLegacyInAppPurchase(this)
				|| InAppPurchaseHelper.isLegacyInstall(this);


		new AlertDialog.Builder(this)
				.setTitle(R.string.alert_delete_legacy_access_title)
				.setMessage(
						!hasLegacyInAppPurchase
								? R.string.alert_delete_legacy_access_from_purchase_message
								: R.string.alert_delete_legacy_access_message
				)
				.setPositiveButton(
						R.string.alert_delete_legacy_access_confirm_button,
						(dialog, which) -> onLegacyDeleteConfirmed(dialog, which)
				)
				.setNeutralButton(R.string.alert_delete_legacy_access_cancel_button, null)
				.setCancelable(false)
				.show();
	}

	private void showFactoryResetDialog() {
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.resetdialog)
				.setTitle(getString(R.string.factory_reset_dialog_title))
				.setMessage(getString(R.string.factory_reset_dialog_message))
				.setPositiveButton(
						getBaseContext().getString(R.string.reset),
						(dialog, which) -> onFactoryResetConfirmed(dialog, which)
				)
				.setNegativeButton(getString(R.string.cancel), null)
				.setCancelable(false)
				.show();
	}

	private void startLegacySignIn() {

		Intent signInIntent = new Intent(this, ApplicationLegacyAccessSignInActivity.class);
		startActivityForResult(signInIntent, RequestCode.LEGACY_ACCOUNT_CREATED);

	}
	
	private void refreshPreferenceScreen() {
		
		// Clearing before inflating again keeps repeated refreshes, such as the one after a
		// deletion returns, from duplicating every entry.
		if (this.getPreferenceScreen() != null)
			this.getPreferenceScreen().removeAll();
		
		addPreferencesFromResource(R.xml.preferences);
		
		PreferenceGroup preferenceScreen = this.getPreferenceScreen();	
		PreferenceCategory accountSettingsCategory = (PreferenceCategory) preferenceScreen.findPreference(getString(R.string.preference_key_account_settings));
		Preference deleteLegacyAccount = preferenceScreen.findPreference(getString(R.string.preference_key_delete_legacy_access));
		Preference createLegacyAccount = preferenceScreen.findPreference(getString(R.string.preference_key_create_legacy_access));

		// Removes exactly one of the two legacy entries, so the account category shows create or
		// delete but never both.
		if (InAppPurchaseHelper.hasApplicationLegacyAccess(this)) {
			accountSettingsCategory.removePreference(createLegacyAccount);
		} else {
			accountSettingsCategory.removePreference(deleteLegacyAccount);
		}

		// Only categories directly under the screen are walked, one level deep; a preference
		// outside a category gets no listener.
		for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
			Preference preference = preferenceScreen.getPreference(i);
			
			if (preference instanceof PreferenceCategory) {
				PreferenceCategory category = (PreferenceCategory)preference;
				
				for (int j = 0; j < category.getPreferenceCount(); j++) {
					Preference item = category.getPreference(j);
					
					String prefKey = item.getKey();
					
					// The reset entry is matched by the literal key "Reset", while the legacy
					// entries are matched by string resources.
					if (prefKey.equals("Reset")) {
						item.setOnPreferenceClickListener(this::onFactoryResetClicked);
					}
					else if (prefKey.equals(getString(R.string.preference_key_delete_legacy_access))) {
						item.setOnPreferenceClickListener(this::onDeleteLegacyClicked);

						String emailAddress;
						try {
							// The summary shows the legacy account's email; if it cannot be read,
							// the summary is left empty.
							emailAddress = Settings.getInstance().getApplicationLegacyAccess(this).getEmail();
						} catch (Exception e) {
							e.printStackTrace();
							emailAddress = "";
						}
						item.setSummary(emailAddress);
					}
					else if (prefKey.equals(getString(R.string.preference_key_create_legacy_access))) {
						item.setOnPreferenceClickListener(this::onCreateLegacyClicked);
					}
					else {
						Preference.OnPreferenceChangeListener listener;

						if (item instanceof ListPreference) {
							ListPreference listPreference = (ListPreference) item;
							// The summary is set to the current entry now, and
							// onListPreferenceChanged keeps it current after each change.
							listPreference.setSummary(listPreference.getEntry());
							listener = (changedPreference, newValue) -> onListPreferenceChanged(changedPreference, newValue);
						} else {
							listener = (changedPreference, newValue) -> onBooleanPreferenceChanged(changedPreference, newValue);
						}

						item.setOnPreferenceChangeListener(listener);
					}
				}
			}
		}

	}
	
	public static void restoreContext(Context context) {
		
		// Only obtains the default shared preferences; it stores and returns nothing.
		PreferenceManager.getDefaultSharedPreferences(context);      
	}
	
	public static void saveContext(Context context) {
		
		// Applies an editor that holds no changes.
		PreferenceManager.getDefaultSharedPreferences(context).edit().apply();
	}
	
	static void setDefaultPrefs(Context context) {
		
		// The first call writes XML defaults only if defaults have never been applied. The second
		// call, with readAgain true, reads the XML again and fills in any keys that still have no
		// value.
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
	    PreferenceManager.getDefaultSharedPreferences(context).edit().apply();
		PreferenceManager.setDefaultValues(context, R.xml.preferences, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a deletion the screen is rebuilt so that the create entry can replace the delete
		// entry; after an account is created the screen closes.
		if (requestCode == RequestCode.LEGACY_ACCOUNT_DELETION) {
			refreshPreferenceScreen();
		} else if (requestCode == RequestCode.LEGACY_ACCOUNT_CREATED) {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Defaults are written before the screen is built, so list entries have a value from which
		// to take their initial summary.
		setDefaultPrefs(getBaseContext());

		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toolbarView = inflater.inflate(R.layout.preftoolbar, null);
		
		setListFooter(toolbarView);

		// The Done button belongs to the footer layout, so it can only be looked up after
		// setListFooter has attached that layout.
		findViewById(R.id.PrefsDone).setOnClickListener(this::onDoneClicked);        

		refreshPreferenceScreen();

    }

	/**
	 * Request codes let onActivityResult tell a deletion result from an account-creation result.
	 */
	protected final static class RequestCode {
		public static final int LEGACY_ACCOUNT_DELETION = 9004;
		public static final int LEGACY_ACCOUNT_CREATED = 9006;
	}

}
