/*
 * Hosts the general settings screen: the activity sets up its action bar and system bar colours,
 * then puts SettingsFragment into its container. The fragment moves an old "all" value of
 * package_name_simple to a newer value and loads the preference XML. It gives many preferences a
 * summary showing their current value through the shared static summaryListener. It also links
 * dependent preferences: package_name follows package_name_simple, and the repeat duration follows
 * the prevent-repeating switch. Turning off repeat prevention needs a confirmation dialog, turning
 * on the app lock needs a biometric or device-credential prompt, and the disable_package_name list
 * is filled from the stored package_name_set.
 */
package syvovex.autoresponderforsignal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

import app.selterix.AppUtils;

public class Settings extends AppCompatActivity {

	private Menu optionsMenu;

	/**
	 * Shared by every preference passed to initSummary. It always returns true so the new value is
	 * saved, and it only rewrites the summary. A ListPreference shows the label of the chosen
	 * entry, a MultiSelectListPreference shows the labels of the chosen values, and any other
	 * preference shows the value's string form.
	 */
	private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				updateListSummary(preference, stringValue);
			} else if (preference instanceof MultiSelectListPreference) {
				// A multi-select value that is not a Set leaves the summary unchanged.
				if (value  instanceof Set) {
					Set<String> stringSet = (Set<String>) value;
					updateMultiSummary(preference, stringSet);
				}
			} else {
				preference.setSummary(stringValue);
			}

			return true;
		}
	};

	/**
	 * Attaches summaryListener and runs it once with the stored value, so the summary is right
	 * before the user changes anything. Multi-select preferences are read as a string set and all
	 * others as a string, each empty if unset, so the key must be stored in the matching type. A
	 * later setOnPreferenceChangeListener on the same preference replaces this listener.
	 */
	private static void initSummary(Preference p) {
		p.setOnPreferenceChangeListener(summaryListener);
		if (p instanceof MultiSelectListPreference) {
			summaryListener.onPreferenceChange(p,
					PreferenceManager.getDefaultSharedPreferences(p.getContext())
							.getStringSet(p.getKey(), new HashSet<String>()));
		} else {
			summaryListener.onPreferenceChange(p,
					PreferenceManager.getDefaultSharedPreferences(p.getContext())
							.getString(p.getKey(), ""));
		}
	}

	/**
	 * Finds the value's position among the entry values and shows the entry label at that
	 * position; a value with no match gives index -1 and clears the summary.
	 */
	private static void updateListSummary(Preference p, String stringValue) {
		ListPreference listPreference = (ListPreference) p;
		int prefIndex = listPreference.findIndexOfValue(stringValue);
		p.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
	}

	/**
	 * Maps each selected value to its entry label and skips values that are no longer among the
	 * entry values. The labels are joined with a comma and line break. Because they pass through a
	 * HashSet, duplicate labels collapse and their order is not fixed, and an empty selection
	 * gives an empty summary.
	 */
	private static void updateMultiSummary(Preference p, Set<String> stringSet) {
		MultiSelectListPreference multiPreference = (MultiSelectListPreference) p;
		Set<String> displayTextSet = new HashSet<String>() {};
		for (String value : stringSet) {
			int pos = multiPreference.findIndexOfValue(value);
			if (pos >= 0) {
				displayTextSet.add(multiPreference.getEntries()[pos].toString());
			}
		}
		p.setSummary(TextUtils.join(",\n", displayTextSet));
	}

	/**
	 * Set up the {@link ActionBar}, if one is present.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Replaces the default Up arrow with the app's own back arrow drawable.
			Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
			getSupportActionBar().setHomeAsUpIndicator(upArrow);
			// Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
			// Zero elevation removes the shadow under the action bar.
			actionBar.setElevation(0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setupActionBar();
		// Runs only on API 27 and up, where both the light status bar flag and the light
		// navigation bar flag exist.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			int nightModeFlags = getResources().getConfiguration().uiMode &
					Configuration.UI_MODE_NIGHT_MASK;
			// In light or unknown night mode both bars get dark icons so they stay visible on a
			// light background.
			if(nightModeFlags == Configuration.UI_MODE_NIGHT_NO || nightModeFlags == Configuration.UI_MODE_NIGHT_UNDEFINED) {
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			}
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
			// The navigation bar takes the theme's window background only when that attribute
			// resolves to a plain colour; a drawable or other resource type leaves the bar
			// unchanged.
			if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
				getWindow().setNavigationBarColor(typedValue.data);
			}
		}
		// replace swaps out any fragment already in the container, such as one restored after
		// recreation, so only one settings fragment is shown.
		getSupportFragmentManager().
				beginTransaction().
				replace(R.id.settings_container, new SettingsFragment()).
				commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		optionsMenu=menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		else if(id== R.id.settings_help){
			// The help item opens the settings documentation in a browser, then still falls
			// through to the default handling.
			AppUtils.openUrl(Settings.this,"https://docs.example/general-settings");
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fragment holding the general preferences.
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat {
		/**
		 * Left empty because the preferences are loaded in onCreate with
		 * addPreferencesFromResource.
		 */
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		}

		/**
		 * Rebuilds the choices of the disable_package_name list from package_name_set. Entry
		 * values are the stored strings unchanged. Entries are the same strings with the part
		 * before the first '@' replaced by the name from AppUtils.getAppName. The dialog title
		 * tells the user when the set is still empty.
		 */
		private void updatePackageEntries(Context context, MultiSelectListPreference p, SharedPreferences sharedPreferences){
			Set<String> packageNames = sharedPreferences.getStringSet("package_name_set", new HashSet<>());
			if (packageNames.size() == 0) {
				p.setDialogTitle(getString(R.string.no_notifications_received_yet));
			} else {
				p.setDialogTitle(getString(R.string.disable_specific_versions));
			}

			// Both arrays come from the same unchanged set, so label i lines up with value i.
			CharSequence[] charSequences = packageNames.toArray(new CharSequence[0]);
			for (int i = 0; i < charSequences.length; i++) {
				// StringUtils.split drops empty pieces, so "pkg@@2" splits into ["pkg", "2"] and
				// rejoins as "<name>@2". A value without '@' becomes just the app name.
				String[] parts = StringUtils.split(charSequences[i].toString(), '@');
				parts[0] = AppUtils.getAppName(context, parts[0]);
				charSequences[i] = TextUtils.join("@", parts);
			}
			p.setEntries(charSequences);
			p.setEntryValues(packageNames.toArray(new CharSequence[0]));
		}

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			final Context context = getActivity();
			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// With the default "all2", an unset value skips the migration below.
			String simplePref = sharedPreferences.getString("package_name_simple", "all2");
			// Migrates the older "all" choice. If package_name holds anything besides commas and
			// surrounding spaces, the choice becomes "custom" so that list stays in use; otherwise
			// it becomes "all2". For example, " , " strips to "" and gives "all2", while "a,b"
			// gives "custom".
			if (simplePref.equals("all")) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				String packageNames = sharedPreferences.getString("package_name", "");
				packageNames = packageNames.replace(",", "").trim();

				String newSimplePref = "";
				if (packageNames.isEmpty()) {
					newSimplePref = "all2";
				} else {
					newSimplePref = "custom";
				}
				editor.putString("package_name_simple", newSimplePref);
				editor.apply();
				// The local copy is updated so the enable check further down uses the migrated
				// value.
				simplePref = newSimplePref;
			}

			// The preferences must be loaded before any findPreference call below.
			addPreferencesFromResource(R.xml.pref_general);
			setHasOptionsMenu(true);

			// Used without a null check by updatePackageEntries, so pref_general must contain
			// disable_package_name.
			final MultiSelectListPreference p = getPreferenceManager().findPreference("disable_package_name");
			updatePackageEntries(context, p, sharedPreferences);

			// initSummary dereferences each result, so every key listed here must exist in
			// pref_general.
			initSummary(findPreference("specific_contacts"));
			initSummary(findPreference("ignored_contacts"));
			initSummary(findPreference("reply_delay"));
			initSummary(findPreference("reply_delay_max"));
			initSummary(findPreference("prevent_repeating_rules_duration"));
			initSummary(findPreference("default_specific_contacts"));
			initSummary(findPreference("default_ignored_contacts"));
			initSummary(findPreference("default_reply_delay"));
			initSummary(findPreference("default_reply_delay_max"));
			initSummary(findPreference("package_name"));
			// Gets its summary here, but its listener is replaced further down by one that also
			// updates the summary.
			initSummary(findPreference("package_name_simple"));
			initSummary(findPreference("ignore_message"));
			initSummary(findPreference("unignore_message"));
			initSummary(findPreference("disable_package_name"));
			initSummary(findPreference("reply_header"));
			initSummary(findPreference("reply_footer"));
			initSummary(findPreference("dont_reply_if"));
			initSummary(findPreference("default_receivers"));

			// The custom package list can only be edited while the simple choice is "custom".
			final Preference p2 = getPreferenceManager().findPreference("package_name");
			if (!simplePref.equals("custom")) {
				if (p2 != null){
					p2.setEnabled(false);
				}
			}

			ListPreference p3 = getPreferenceManager().findPreference("package_name_simple");
			if (p3 != null) {
				p3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object o) {
						if (p2 != null){
							// o is the newly chosen entry value, so the custom list is enabled
							// exactly when "custom" is picked.
							p2.setEnabled(o.equals("custom"));
						}
						updateListSummary(preference, o.toString());
						return true;
					}
				});
			}

			// The duration setting starts disabled while repeat prevention is off, which is the
			// default.
			final boolean repeat = sharedPreferences.getBoolean("prevent_repeating_rules", false);
			final Preference p3a = getPreferenceManager().findPreference("prevent_repeating_rules_duration");

			if (!repeat && p3a != null) {
				p3a.setEnabled(false);
			}

			final SwitchPreferenceCompat repeatSwitch = getPreferenceManager().findPreference("prevent_repeating_rules");
			if (repeatSwitch != null) {
				repeatSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object o) {
						// Turning the switch off is accepted at once, then undone after 200 ms,
						// and a confirmation dialog opens. Only OK turns it off for good and
						// disables the duration. Cancel leaves the switch on, as the delayed call
						// restored it. Turning it on just enables the duration again.
						if (!(boolean) o) {
							// Setting it back inside the listener would be overwritten when the
							// returned true applies the off value, so it is posted 200 ms later.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									repeatSwitch.setChecked(true);
								}
							}, 200);
							new AlertDialog.Builder(context)
									.setTitle(getResources().getString(R.string.r_u_sure))
									.setMessage(getResources().getString(R.string.prevent_repeating_rules_alert))
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											repeatSwitch.setChecked(false);
											if (p3a != null) {
												p3a.setEnabled(false);
											}
										}
									})
									.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									})
									.setIcon(android.R.drawable.ic_dialog_alert)
									.show();

						} else {
							if (p3a != null) {
								p3a.setEnabled(true);
							}
						}
						return true;
					}
				});
			}

			final SwitchPreferenceCompat appLockSwitch = getPreferenceManager().findPreference("applock");
			if (appLockSwitch != null) {
				appLockSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object o) {
						// Turning the app lock on is accepted, then set back to off after 200 ms,
						// so the switch only ends up on when authentication succeeds. Turning it
						// off needs no prompt.
						if ((boolean) o) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									appLockSwitch.setChecked(false);
								}
							}, 200);

							// Callbacks run on the main thread, so they can change the switch and
							// show toasts directly.
							Executor executor=ContextCompat.getMainExecutor(context);
							BiometricPrompt mBiometricPrompt=new BiometricPrompt(getActivity(), executor, new BiometricPrompt.AuthenticationCallback() {
								@Override
								public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
									super.onAuthenticationError(errorCode, errString);
									// A user cancel shows no toast; every other error shows its
									// message.
									if (errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
										Toast.makeText(context,errString, Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void onAuthenticationFailed() {
									// A failed attempt leaves the switch off.
									super.onAuthenticationFailed();
								}

								@Override
								public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
									super.onAuthenticationSucceeded(result);
									appLockSwitch.setChecked(true);
								}
							});


							// Device credential is allowed alongside weak biometrics, so users
							// without enrolled biometrics can use their screen lock. With
							// DEVICE_CREDENTIAL allowed, the library requires that no negative
							// button text is set.
							BiometricPrompt.PromptInfo promptInfo=new BiometricPrompt.PromptInfo.Builder()
									.setTitle("AutoResponder")
									.setAllowedAuthenticators(
											BiometricManager.Authenticators.DEVICE_CREDENTIAL | BiometricManager.Authenticators.BIOMETRIC_WEAK)
									.build();

							mBiometricPrompt.authenticate(promptInfo);

						}
						return true;
					}
				});
			}

			// Opens the store's subscription management page.
			Preference p4 = getPreferenceManager().findPreference("manage_subscriptions");
			if (p4 != null) {
				p4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AppUtils.openUrl(context,"https://play.google.com/store/account/subscriptions");
						return true;
					}
				});
			}

			// After confirmation, removes package_name_set from storage and empties the list's
			// values, choices and summary so the screen matches at once.
			Preference p5 = getPreferenceManager().findPreference("clear_specific_versions");
			if (p5 != null) {
				p5.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						new AlertDialog.Builder(context)
								.setTitle(getString(R.string.clear_specific_versions))
								.setMessage(getString(R.string.clear_specific_versions_note))
								.setCancelable(true)
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								})
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
										editor.remove("package_name_set");
										editor.apply();
										MultiSelectListPreference p = getPreferenceManager().findPreference("disable_package_name");
										if (p != null) {
											p.setValues(new HashSet<>());
											p.setEntries(new CharSequence[0]);
											p.setEntryValues(new CharSequence[0]);
											p.setSummary("");
										}
									}
								})
								.show();
						return true;
					}
				});
			}

			Preference p6 = getPreferenceManager().findPreference("notification_settings");
			if (p6 != null) {
				p6.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The two plain-named extras and EXTRA_APP_PACKAGE are all set, so the app
						// notification settings screen finds this app whichever key it reads.
						Intent intent = new Intent();
						intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
						intent.putExtra("app_package", context.getPackageName());
						intent.putExtra("app_uid", context.getApplicationInfo().uid);
						intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
						startActivity(intent);
						return true;
					}
				});
			}


			// Reloads the list's choices on each click so packages recorded since the screen
			// opened show up.
			if (p != null) {
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						updatePackageEntries(context, p, sharedPreferences);
						return true;
					}
				});
			}
		}
	}
}
