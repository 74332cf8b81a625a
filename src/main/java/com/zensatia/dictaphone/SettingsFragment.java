/*
 * Shows the recorder's settings screen. It inflates R.xml.prefs and fills each checkbox and list
 * from AppSettings. User changes are written back to AppSettings and reported to AnalyticsTracker,
 * and wear-related changes also start PhoneRecorderService with a wear-settings action. Paid state
 * is gathered in onAttach from the application and from a local purchase broadcast; gated items
 * show a shop icon and, while unpaid, open PurchaseActivity instead of saving. onAttach must run
 * before onCreate because onCreate reads prefStore, and every change listener returns false, so
 * each handler sets the widget value itself after saving.
 */
package com.zensatia.dictaphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import com.zensatia.recorder.Completable;
import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.AppConstants;
import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.audiorecorder.Logger;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Only ever OR-ed with true sources (application flags and broadcast extras), so once true it
     * stays true for the life of this fragment.
     */
    private boolean paid = false;

    /**
     * Registered with the local broadcast manager in onAttach for the purchase action; it can flip
     * paid to true after the screen is built.
     */
    private BroadcastReceiver purchaseReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Assigned in onAttach; onCreate and every change listener read it, so it must be set before
     * onCreate runs.
     */
    private AppSettings prefStore;
    /**
     * A single instance is shared by the three wear checkboxes; it gates the generic
     * onPreferenceChange behind ensurePaid.
     */
    private Preference.OnPreferenceChangeListener wearPrefChangeListener;
    private ListPreference languagePref;
    private CheckBoxPreference systemLibraryPref;
    private CheckBoxPreference locationPref;
    private CheckBoxPreference notificationBarPref;
    private CheckBoxPreference doNotDisableDisplayPref;
    private CheckBoxPreference silentModePref;
    private CheckBoxPreference changeIconToLeftPref;
    private CheckBoxPreference autoStartPref;
    private ListPreference callRecordModePref;
    private ListPreference autoStopPref;
    private CheckBoxPreference pauseWhenCallPref;
    private ListPreference recordSourcePref;
    private CheckBoxPreference wearNotificationBarPref;
    private CheckBoxPreference wearChangeIconToLeftPref;
    private CheckBoxPreference wearAutoStartPref;
    private ListPreference wearAutoStopPref;
    private ListPreference wearSyncPref;
    private PreferenceCategory wearCategory;

    /**
     * May stay null; only the language listener notifies it, and it checks for null first.
     */
    private SettingsChangeListener settingsChangeListener;
    /**
     * The storage-location PreferenceScreen; its summary shows the recording storage path and is
     * refreshed by onDirectorySelected.
     */
    private PreferenceScreen screen;

    /**
     * Finds which asset locales have real translations by reading R.string.action_settings through
     * a Resources built for English and for each locale, keeping a locale only when its text
     * differs from the English text. Keys are language plus "_" plus country, values are display
     * names, and English (key "en") is always first because the map keeps insertion order.
     */
    public static LinkedHashMap<String, String> buildLanguageMap(Context context) {
        // Saving current language
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // This is the context's own Configuration object, mutated in place below, which is why the
        // original locale is saved here and written back at the end.
        Configuration configuration = context.getResources().getConfiguration();
        Locale currentLocale = configuration.locale;
        configuration.locale = Locale.ENGLISH;
        Resources englishResources = new Resources(context.getAssets(), displayMetrics, configuration);
        String englishResult = englishResources.getString(R.string.action_settings);

        // Building map
        LinkedHashMap<String, String> languageMap = new LinkedHashMap<>();
        languageMap.put(Locale.ENGLISH.getLanguage(), Locale.ENGLISH.getDisplayLanguage());
        // Empty locale strings are skipped; a key seen twice is overwritten but keeps its first
        // position in the LinkedHashMap.
        for (String locale : context.getAssets().getLocales()) {
            if (!locale.isEmpty()) {
                // At or below KITKAT_WATCH only the first two characters are used, so "pt-BR"
                // becomes Locale "pt" with an empty country and the key "pt_"; newer versions
                // parse the full tag and give "pt_BR".
                configuration.locale = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH
                        ? new Locale(locale.substring(0, 2))
                        : Locale.forLanguageTag(locale);

                Resources localeResources = new Resources(context.getAssets(), displayMetrics, configuration);
                String localeResult = localeResources.getString(R.string.action_settings);

                // A locale with no translated strings falls back to the same text as English and
                // is left out; an English variant with identical text is left out too.
                if (!englishResult.equals(localeResult)) {
                    // A tag "de-DE" becomes the key "de_DE".
                    String language = configuration.locale.getLanguage();
                    String country = configuration.locale.getCountry();
                    Logger.debug("LANGUAGE: " + language + "_" + country);
                    languageMap.put(language + "_" + country,
                            configuration.locale.getDisplayLanguage());
                }
            }
        }

        // Reverting language
        configuration.locale = currentLocale;
        // The instance is discarded; only constructing it with the restored configuration matters,
        // so the context's locale ends as it began.
        new Resources(context.getAssets(), displayMetrics, configuration);

        return languageMap;
    }

    /**
     * Sends an explicit intent with the wear-settings action to PhoneRecorderService; language,
     * wear list and checkbox changes all call this after saving.
     */
    public static void startWearSettingsService(Activity activity) {
        Intent intent = new Intent("com.zensatia.dictaphone.ACTION_SET_WEAR_SETTINGS", null, activity,
                PhoneRecorderService.class);
        activity.startService(intent);
    }

    /**
     * The keySet and values of a LinkedHashMap iterate in the same order, so entry value i (a key
     * such as "de_DE") pairs with entry i (its display name). If selectedLanguage is not a key,
     * get returns null and the summary shows "null".
     */
    private void setupLanguagePreference(ListPreference languagePref, LinkedHashMap<String, String> languageMap,
                                        String selectedLanguage, final String languageSummary, Preference.OnPreferenceChangeListener listener) {
        Set<String> languageCodes = languageMap.keySet();
        languagePref.setEntryValues(languageCodes.toArray(
                new String[languageCodes.size()]));
        Collection<String> languageNames = languageMap.values();
        languagePref.setEntries(languageNames.toArray(
                new String[languageNames.size()]));
        languagePref.setValue(selectedLanguage);
        languagePref.setSummary(String.format(languageSummary, languageMap.get(selectedLanguage)));
        languagePref.setOnPreferenceChangeListener(listener);
    }

    /**
     * Entries and entry values are the same strings, so listeners receive the displayed text and
     * turn it back into an index with findIndexOfValue. optionIndex must lie within options; for
     * example, options {"Off","5 min"} with index 1 selects "5 min" and formats the summary with
     * "5 min".
     */
    private void setupIndexedPreference(ListPreference pref, String[] options,
                                        int optionIndex, final String summary, Preference.OnPreferenceChangeListener listener) {
        pref.setEntries(options);
        pref.setEntryValues(options);
        pref.setValueIndex(optionIndex);
        pref.setSummary(String.format(summary, options[optionIndex]));
        pref.setOnPreferenceChangeListener(listener);
    }

    /**
     * Returns true only when already paid. Otherwise it opens PurchaseActivity (if still attached)
     * and returns false, so the caller skips saving; a later purchase broadcast sets paid, and the
     * user must make the change again.
     */
    private boolean ensurePaid() {
        boolean result = false;
        if (paid) {
            result = true;
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                Logger.debug("checkPaid validatePaid");
                Intent intent = new Intent(activity, PurchaseActivity.class);
                startActivity(intent);
            }
        }
        return result;
    }

    /**
     * Only adds the icon; nothing here removes it if paid becomes true while the screen is open.
     */
    public void showLockedIcon(Preference item) {
        if (!paid) {
            item.setIcon(R.drawable.ic_shop_grey);
        }
    }

    /**
     * Stores the index under the preference's own key and mirrors it on the widget, which is
     * needed because every listener returns false and the framework does not apply the value. The
     * preference must be a ListPreference or the cast throws.
     */
    public void saveIndexPreference(Preference preference, AppSettings settings, int value) {
        settings.putIntPref(value, preference.getKey());
        ((ListPreference) preference).setValueIndex(value);
    }

    /**
     * Writes through setLanguage whatever preference is passed, so it stores only the language
     * value; the widget is updated by hand for the same reason as saveIndexPreference.
     */
    public void saveStringPreference(Preference preference, AppSettings settings, String value) {
        settings.setLanguage(value);
        ((ListPreference) preference).setValue(value);
    }

    public void setSettingsChangeListener(SettingsChangeListener listener) {
        settingsChangeListener = listener;
    }

    /**
     * Sets both recording and playback storage to the same directory, then reads the recording
     * path back through prefStore for the summary. Does nothing when the fragment is detached.
     */
    public void onDirectorySelected(String directory) {
        Activity activity = getActivity();
        if (activity != null) {
            AppSettings.getInstance(activity).setRecStorage(directory);
            AppSettings.getInstance(activity).setPlayStorage(directory);
            screen.setSummary(prefStore.getRecStoragePath());

        }
    }

    /**
     * Any result with non-null data is treated as a chooser result; requestCode and resultCode are
     * not checked, and a missing "selected_dir" extra passes null on to onDirectorySelected.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            final String dir = data.getStringExtra("selected_dir");
            onDirectorySelected(dir);
        }

    }

    /**
     * Runs before onCreate, so it sets up prefStore and the initial paid state that onCreate uses
     * for the shop icons.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        prefStore = AppSettings.getInstance(activity);
        MyApplication app = (MyApplication) activity.getApplication();
        // Either premium or subscription counts as paid.
        paid |= app.isPremium();
        paid |= app.isSubscribed();
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zensatia.dictaphone.ACTION_SEND_PURCHASE");
        purchaseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to false, so a broadcast can only grant paid state, never
                // revoke it.
                paid |= intent.getBooleanExtra("extra_premium", false);
                paid |= intent.getBooleanExtra("extra_subscribed", false);
            }
        };
        localBroadcastManager.registerReceiver(purchaseReceiver, intentFilter);
    }

    /**
     * Builds the screen from R.xml.prefs, loads each control's value from prefStore and attaches
     * its change handler. The wear category is configured or removed depending on the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Getting arguments
        Bundle arguments = getArguments();
        Logger.info("Arguments: " + arguments);
        // Must run before any findPreference call below, which would otherwise return null.
        addPreferencesFromResource(R.xml.prefs);

        final Activity activity = getActivity();

        screen = (PreferenceScreen) findPreference(getString(R.string.pref_storage_key));
        wearCategory = (PreferenceCategory) findPreference(getString(R.string.prefs_category_wear));

        // Puts the recordings directory into the storage screen's extras; the click listener below
        // builds its own chooser configuration from the same path.
        screen.getExtras().putString("INITIAL_DIRECTORY", AppConstants.getRecordingsDirPath(getActivity()));

        screen.setSummary(prefStore.getRecStoragePath());
        // Consumes the click and opens the directory chooser under request code 1001. It starts at
        // the recordings directory, offers the app name for a new folder, and rejects read-only
        // directories; the choice comes back through onActivityResult.
        screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                final Intent chooserIntent = new Intent(getActivity(), DirectoryChooserActivity.class);

                chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, DirectoryChooserConfig.builder()
                        .initialDirectory(AppConstants.getRecordingsDirPath(getActivity()))
                        .newDirectoryName(getString(R.string.app_name))
                        .allowReadOnlyDirectory(false).allowNewDirectoryNameModification(true).build());
                startActivityForResult(chooserIntent, 1001);
                return true;
            }
        });

        languagePref = (ListPreference) findPreference(getString(R.string.pref_select_language));

        // Built on every onCreate; it temporarily changes the context configuration while it runs.
        final LinkedHashMap<String, String> languageMap = buildLanguageMap(getActivity());

        final String languageSummary = getString(R.string.pref_select_language_summary);

        // Setting up values
        final String selectedLanguage = prefStore.getLanguage();

        setupLanguagePreference(languagePref, languageMap, selectedLanguage, languageSummary, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                String language = (String) newValue;
                saveStringPreference(pref, prefStore, language);
                pref.setSummary(String.format(languageSummary, languageMap.get(newValue)));
                AnalyticsTracker.getInstance(getActivity()).sendEvent("General settings", pref.getKey(), String.valueOf(newValue));
                if (settingsChangeListener != null) {
                    settingsChangeListener.onSettingsChanged();
                }
                startWearSettingsService(getActivity());
                return false;
            }
        });


        systemLibraryPref = (CheckBoxPreference) findPreference(getString(R.string.pref_to_system_library));
        locationPref = (CheckBoxPreference) findPreference(getString(R.string.pref_location));
        // Remove Many Thanks
        final Preference manyThanksCategory = findPreference(getString(R.string.pref_many_thanks));
        PreferenceCategory generalCategory = (PreferenceCategory) findPreference(getString(R.string.pref_general_settings));
        generalCategory.removePreference(manyThanksCategory);

        notificationBarPref = (CheckBoxPreference) findPreference(getString(R.string.pref_always_in_notification_bar));
        doNotDisableDisplayPref = (CheckBoxPreference) findPreference(getString(R.string.pref_do_not_disable_display));
        silentModePref = (CheckBoxPreference) findPreference(getString(R.string.pref_silent_mode_while_record));
        changeIconToLeftPref = (CheckBoxPreference) findPreference(getString(R.string.pref_change_icon_to_left));
        autoStartPref = (CheckBoxPreference) findPreference(getString(R.string.pref_auto_start_after_record));

        callRecordModePref = (ListPreference) findPreference(getString(R.string.pref_how_call_record));

        autoStopPref = (ListPreference) findPreference(getString(R.string.pref_auto_stop_after));
        pauseWhenCallPref = (CheckBoxPreference) findPreference(getString(R.string.pref_pause_when_call));
        recordSourcePref = (ListPreference) findPreference(getString(R.string.prefs_source_record));


        // These options and the summary format are reused below by the wear auto-stop list, so
        // both lists show the same choices.
        String[] autoStopOptions = getResources().getStringArray(R.array.auto_stop_after_options);
        final String autoStopSummary = getString(R.string.pref_auto_stop_after_summary);

        setupIndexedPreference(autoStopPref, autoStopOptions, prefStore.getAutoStopAfter(), autoStopSummary, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                // Maps the chosen text back to its position; if the array holds duplicate strings,
                // the first matching index is stored.
                int value = ((ListPreference) pref).findIndexOfValue((String) newValue);
                saveIndexPreference(pref, prefStore, value);
                pref.setSummary(String.format(autoStopSummary, autoStopOptions[value]));
                AnalyticsTracker.getInstance(getActivity()).sendEvent("General settings", pref.getKey(), String.valueOf(newValue));
                return false;
            }
        });

        String[] allowCallingOptions = getActivity().getResources().getStringArray(R.array.how_to_call_record);
        final String allowCallingSummary = getString(R.string.pref_how_to_call_record_summary);

        // Same save, summary and analytics pattern as auto-stop, storing the index of the chosen
        // call-recording mode.
        setupIndexedPreference(callRecordModePref, allowCallingOptions, prefStore.getHowCallRecord(), allowCallingSummary, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                int value = ((ListPreference) pref).findIndexOfValue((String) newValue);
                saveIndexPreference(pref, prefStore, value);
                pref.setSummary(String.format(allowCallingSummary, allowCallingOptions[value]));
                AnalyticsTracker.getInstance(getActivity()).sendEvent("General settings", pref.getKey(), String.valueOf(newValue));
                return false;
            }
        });

        // Checkboxes are initialised from stored values before any change listener is attached.
        systemLibraryPref.setChecked(prefStore.isSaveToSystemLibrary());
        locationPref.setChecked(prefStore.isLocationEnabled());
        notificationBarPref.setChecked(prefStore.isAlwaysInNotificationBar());
        doNotDisableDisplayPref.setChecked(prefStore.isKeepDisplayOn());
        silentModePref.setChecked(prefStore.isSilentModeWhileRecord());
        changeIconToLeftPref.setChecked(prefStore.isChangeIconToLeft());
        autoStartPref.setChecked(prefStore.isAutoStartAfterRecord());
        pauseWhenCallPref.setChecked(prefStore.isPauseWhenCall());

        String[] recordSourceOptions = activity.getResources().getStringArray(R.array.prefs_record_source_options);
        final String recordSourceSummary = getString(R.string.pref_record_source_summary);
        // Only the icon is set here; gating happens in the listener through ensurePaid.
        showLockedIcon(recordSourcePref);

        setupIndexedPreference(recordSourcePref, recordSourceOptions, prefStore.getSourceRecord(), recordSourceSummary, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                // When unpaid nothing is saved, and the list keeps its old value because the
                // listener returns false.
                if (ensurePaid()) {
                    int value = ((ListPreference) pref).findIndexOfValue((String) newValue);
                    saveIndexPreference(pref, prefStore, value);
                    pref.setSummary(String.format(recordSourceSummary, recordSourceOptions[value]));
                    AnalyticsTracker.getInstance(getActivity()).sendEvent("General settings", pref.getKey(), String.valueOf(newValue));
                }
                return false;
            }
        });


        // These eight phone checkboxes use the generic onPreferenceChange, which stores the
        // boolean under each preference's key.
        systemLibraryPref.setOnPreferenceChangeListener(this);
        locationPref.setOnPreferenceChangeListener(this);
        notificationBarPref.setOnPreferenceChangeListener(this);
        doNotDisableDisplayPref.setOnPreferenceChangeListener(this);
        silentModePref.setOnPreferenceChangeListener(this);
        changeIconToLeftPref.setOnPreferenceChangeListener(this);
        autoStartPref.setOnPreferenceChangeListener(this);
        pauseWhenCallPref.setOnPreferenceChangeListener(this);

        // Requires non-null arguments. When "extra_need_show_wear" is false the whole wear
        // category is removed, and the wear fields stay null.
        if (arguments.getBoolean("extra_need_show_wear")) {
            wearNotificationBarPref = (CheckBoxPreference) findPreference(getString(R.string.pref_wear_always_in_notification_bar));
            showLockedIcon(wearNotificationBarPref);
            wearChangeIconToLeftPref = (CheckBoxPreference) findPreference(getString(R.string.pref_wear_change_icon_to_left));
            showLockedIcon(wearChangeIconToLeftPref);
            wearAutoStartPref = (CheckBoxPreference) findPreference(getString(R.string.pref_wear_auto_start_after_record));
            showLockedIcon(wearAutoStartPref);
            wearAutoStopPref = (ListPreference) findPreference(getString(R.string.pref_wear_auto_stop_after));
            showLockedIcon(wearAutoStopPref);
            wearSyncPref = (ListPreference) findPreference(getString(R.string.pref_wear_sync_behavior));

            // Gated like record source; after saving, the wear service is started so the new
            // auto-stop index reaches it.
            setupIndexedPreference(wearAutoStopPref, autoStopOptions, prefStore.getWearAutoStopAfter(), autoStopSummary, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    if (ensurePaid()) {
                        int value = ((ListPreference) pref).findIndexOfValue((String) newValue);
                        saveIndexPreference(pref, prefStore, value);
                        pref.setSummary(String.format(autoStopSummary, autoStopOptions[value]));
                        startWearSettingsService(getActivity());

                        AnalyticsTracker.getInstance(getActivity()).sendEvent("General settings", pref.getKey(), String.valueOf(newValue));
                    }
                    return false;
                }
            });

            String[] syncBehaviorOptions = activity.getResources().getStringArray(R.array.sync_behavior_options);
            final String syncBehaviorSummary = getString(R.string.pref_sync_behavior_summary);

            // Unlike the other wear items, sync behaviour gets no locked icon and no ensurePaid
            // check.
            setupIndexedPreference(wearSyncPref, syncBehaviorOptions, prefStore.getWearSyncBehavior(), syncBehaviorSummary, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    int value = ((ListPreference) pref).findIndexOfValue((String) newValue);
                    saveIndexPreference(pref, prefStore, value);
                    pref.setSummary(String.format(syncBehaviorSummary, syncBehaviorOptions[value]));
                    startWearSettingsService(getActivity());

                    AnalyticsTracker.getInstance(getActivity()).sendEvent("General settings", pref.getKey(), String.valueOf(newValue));

                    return false;
                }
            });

            wearNotificationBarPref.setChecked(prefStore.isWearAlwaysInNotificationBar());
            wearChangeIconToLeftPref.setChecked(prefStore.isWearChangeIconToLeft());
            wearAutoStartPref.setChecked(prefStore.isWearAutoStartAfterRecord());

            // Delegates to the generic handler only when paid; when unpaid it returns false and
            // nothing is stored.
            wearPrefChangeListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean result = false;
                    if (ensurePaid()) {
                        // The delegate sends the analytics event and starts the wear service once
                        // AppSettings.prepare finishes.
                        result = SettingsFragment.this.onPreferenceChange(preference, newValue);
                    }

                    return result;
                }
            };

            wearNotificationBarPref.setOnPreferenceChangeListener(wearPrefChangeListener);
            wearChangeIconToLeftPref.setOnPreferenceChangeListener(wearPrefChangeListener);
            wearAutoStartPref.setOnPreferenceChangeListener(wearPrefChangeListener);

        } else {
            getPreferenceScreen().removePreference(wearCategory);
        }

    }

    /**
     * Handles the phone checkboxes directly and the wear checkboxes through
     * wearPrefChangeListener. It sends the analytics event first, then stores a checkbox's boolean
     * under its key and sets it on the widget by hand. It always returns false.
     */
    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        final AppSettings settings = AppSettings.getInstance(getActivity());
        AnalyticsTracker.getInstance(getActivity()).sendEvent("General settings", preference.getKey(), String.valueOf(newValue));
        if (preference instanceof CheckBoxPreference) {
            boolean value = (boolean) newValue;
            ((CheckBoxPreference) preference).setChecked(value);
            settings.putBooleanPref(value, preference.getKey());
        } else if (preference instanceof ListPreference) {

        }
        // Every change routed here, phone or wear, ends by starting the wear settings service once
        // prepare calls finish.
        AppSettings.prepare(this.getActivity(), new Completable() {

            @Override
            public void finish() {
                startWearSettingsService(getActivity());

            }
        });

        return false;
    }

    /**
     * Implemented by the host to learn that the language changed; the language listener is the
     * only caller.
     */
    public interface SettingsChangeListener {
        void onSettingsChanged();
    }
}
