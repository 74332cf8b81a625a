/*
 * Builds the app's settings screen from a preference XML, fills each control from StorageSettings,
 * and writes the user's changes back through change listeners. Each listener applies and stores
 * the new value itself and returns false, so the framework does not apply the change on its own.
 * onAttach must run before onCreate: it caches the StorageSettings instance, reads the paid state
 * from the application and registers for purchase broadcasts that can set it later. Paid-only
 * options go through validatePaid. Language, wear and checkbox changes push the settings to the
 * watch by starting PhoneRecorderService, and a language change asks the host, through
 * OnSettingsChanged, to restart.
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
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import com.zensatia.wear.service.IValidateSettingsCallback;
import com.zensatia.wear.service.utils.Analitics;
import com.zensatia.wear.service.utils.Constants;
import com.zensatia.wear.service.utils.L;
import com.zensatia.wear.service.utils.StorageSettings;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

/**
 * The same instance is the change listener for every phone checkbox, and the wear checkboxes reach
 * it through a paid check. List preferences get their own anonymous listeners that store a
 * position or a language code.
 */
public class PrefsFragment extends PreferenceFragment implements OnPreferenceChangeListener {

  private CheckBoxPreference prefToSystemLibrary;
  private CheckBoxPreference prefLocation;
  private CheckBoxPreference prefAlwaysInNotificationBar;
  private CheckBoxPreference prefDoNotDisableDisplay;
  private CheckBoxPreference prefSilentModeWhileRecord;
  private CheckBoxPreference prefChangeIconToLeft;
  private CheckBoxPreference prefAutoStartAfterRrecord;
  private CheckBoxPreference prefPauseWhenCall;

  private ListPreference prefSelectLanguage;
  private ListPreference prefAutoStopAfter;
  private ListPreference prefHowToCallRecord;

  /**
   * Set in onAttach and used throughout onCreate, which is why attachment has to come first.
   */
  private StorageSettings storageSettings;

  private PreferenceScreen mStoragePreference;

  /**
   * Optional host hook, null until setCallback is called; only the language listener uses it.
   */
  private OnSettingsChanged callback;
  /**
   * In this class it only ever moves from false to true, through the |= updates in onAttach and in
   * the purchase receiver.
   */
  private boolean isPaid = false;

  private LocalBroadcastManager mLocalBroadcastManager;
  private BroadcastReceiver mReceiver;

  private ListPreference prefRecordSource;
  private ListPreference prefWearAutoStopAfter;
  private ListPreference prefWearSyncBehavior;

  private CheckBoxPreference prefWearAlwaysInNotificationBar;
  private CheckBoxPreference prefWearChangeIconToLeft;
  private CheckBoxPreference prefWearAutoStartAfterRrecord;
  /**
   * Shared by the three wear checkboxes; it is built only when the wear category is shown, so it
   * stays null otherwise.
   */
  private Preference.OnPreferenceChangeListener onPreferenceChangeListenerWear;
  private PreferenceCategory mPreferenceCategoryWear;

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);

    storageSettings = StorageSettings.getInstance(activity);

    MyApplication app = (MyApplication) activity.getApplication();
    // Either flag is enough to unlock the paid options.
    isPaid |= app.isPremium();
    isPaid |= app.isSubscribed();

    mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.zensatia.dictaphone.ACTION_SEND_PURCHASE");
    // A purchase finishing while this screen is open sets isPaid through this receiver, so the
    // next paid change passes validatePaid. Lock icons already drawn are not removed.
    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        isPaid |= intent.getBooleanExtra("extra_premium", false);
        isPaid |= intent.getBooleanExtra("extra_subscribed", false);
      }
    };
    mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);


  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle arguments = getArguments();
    L.i("Arguments: "+arguments);

    // Every findPreference below depends on the keys declared in this XML. A key missing from it
    // would yield null and fail at the first call on that preference.
    addPreferencesFromResource(R.xml.prefs);

    final Activity activity = getActivity();
    mStoragePreference = (PreferenceScreen) findPreference(getString(com.zensatia.wear.service.R.string.pref_storage_key));
    mPreferenceCategoryWear = (PreferenceCategory) findPreference(getString(com.zensatia.wear.service.R.string.prefs_category_wear));

    // The start directory goes both into the screen's extras and into the chooser intent built on
    // click.
    mStoragePreference.getExtras().putString("INITIAL_DIRECTORY", Constants.START_DIRECTORY);
    mStoragePreference.setSummary(storageSettings.getCurrentRecordPath());
    mStoragePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(getActivity(), DirectoryChooserActivity.class);
        intent.putExtra("INITIAL_DIRECTORY", Constants.START_DIRECTORY);
        // The chooser's result returns through onActivityResult, which reads the selected_dir
        // extra.
        PrefsFragment.this.startActivityForResult(intent, 1001);
        return true;
      }
    });

    prefSelectLanguage = (ListPreference) findPreference(getString(R.string.pref_select_language_key));
    // Keys are the language codes to store, values are the display names. That keeps entry values
    // and entries aligned by index when initListPreference splits the map.
    final LinkedHashMap<String, String> localesList = getAppLanguages(getActivity());
    final String stringSelectLanguageSummary = getString(com.zensatia.wear.service.R.string.pref_select_language_summary);
    String language = storageSettings.getLanguage();
    initListPreference(prefSelectLanguage, localesList, language, stringSelectLanguageSummary,
          new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
              String value = (String) newValue;
              // The language is stored as its code string, unlike the other lists, which store a
              // position.
              initListListener(preference, storageSettings, value);
              // The summary shows the display name looked up by code, for example "de_DE" gives
              // the German display name rather than the code.
              String summary = String.format(stringSelectLanguageSummary, localesList.get(newValue));
              preference.setSummary(summary);
              Analitics.getInstance(getActivity()).sendAction(
                      "General settings", preference.getKey(), newValue + ""
              );

              if (callback != null) {
                // Only this listener asks the host to restart, so the new locale can take effect
                // on the visible UI.
                callback.needRestartActivity();
              }
              syncWearSettings(getActivity());
              // False because the value has already been set and stored by initListListener above.
              return false;
            }
          }
    );

    prefToSystemLibrary = (CheckBoxPreference) findPreference(getString(R.string.pref_add_to_system_library_key));
    prefLocation = (CheckBoxPreference) findPreference(getString(R.string.pref_add_location_key));

    Preference prefManyThanks = findPreference(getString(com.zensatia.wear.service.R.string.pref_many_thanks));
    PreferenceCategory prefCat = (PreferenceCategory) findPreference(getString(com.zensatia.wear.service.R.string.pref_general_settings));
    // The thanks entry is always removed from the general category on this screen.
    prefCat.removePreference(prefManyThanks);

    prefAlwaysInNotificationBar = (CheckBoxPreference) findPreference(getString(R.string.pref_always_in_notification_bar_key));
    prefDoNotDisableDisplay = (CheckBoxPreference) findPreference(getString(R.string.pref_do_not_disable_display_key));
    prefSilentModeWhileRecord = (CheckBoxPreference) findPreference(getString(R.string.pref_silent_mode_while_record_key));
    prefChangeIconToLeft = (CheckBoxPreference) findPreference(getString(R.string.pref_change_icon_to_left_key));
    prefAutoStartAfterRrecord = (CheckBoxPreference) findPreference(getString(R.string.pref_auto_start_after_record_key));
    prefHowToCallRecord = (ListPreference) findPreference(getString(R.string.pref_how_to_call_record_key));
    prefAutoStopAfter = (ListPreference) findPreference(getString(R.string.pref_auto_stop_after_key));
    prefPauseWhenCall = (CheckBoxPreference) findPreference(getString(R.string.pref_pause_when_call_key));
    prefRecordSource = (ListPreference) findPreference(getString(R.string.pref_record_source_key));


    final String[] stringArrayAutoStopValues = getResources().getStringArray(com.zensatia.wear.service.R.array.auto_stop_after_options);
    final String stringAutoStopSummary = getString(com.zensatia.wear.service.R.string.pref_auto_stop_after_summary);
    initListPreference(prefAutoStopAfter, stringArrayAutoStopValues, storageSettings.getAutoStopAfterOptions(), stringAutoStopSummary,
            new OnPreferenceChangeListener() {
              @Override
              public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The stored setting is the index of the chosen value. Values and entries are the
                // same array, so the index maps straight back to the display text for the summary.
                int index = ((ListPreference) preference).findIndexOfValue((String) newValue);
                initListListener(preference, storageSettings, index);
                String summary = String.format(stringAutoStopSummary, stringArrayAutoStopValues[index]);
                preference.setSummary(summary);
                Analitics.getInstance(getActivity()).sendAction(
                        "General settings", preference.getKey(), newValue + ""
                );
                return false;
              }
            }
    );

    final String[] howToCallRecordArrayValues = getActivity().getResources().getStringArray(com.zensatia.wear.service.R.array.how_to_call_record);
    final String stringHowToCallRecordSummary = getString(com.zensatia.wear.service.R.string.pref_how_to_call_record_summary);
    initListPreference(prefHowToCallRecord, howToCallRecordArrayValues, storageSettings.getHowToCallRecord(), stringHowToCallRecordSummary,
        new OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            int index = ((ListPreference) preference).findIndexOfValue((String) newValue);
            initListListener(preference, storageSettings, index);
            String summary = String.format(stringHowToCallRecordSummary, howToCallRecordArrayValues[index]);
            preference.setSummary(summary);
            Analitics.getInstance(getActivity()).sendAction(
                    "General settings", preference.getKey(), newValue + ""
            );
            return false;
          }
        }
    );

    // The checkboxes are loaded from StorageSettings and not from the XML defaults. The listeners
    // attached after this write every change back.
    prefToSystemLibrary.setChecked(storageSettings.getAddToSystemLibrary());
    prefLocation.setChecked(storageSettings.getAddLocation());
    prefAlwaysInNotificationBar.setChecked(storageSettings.getAlwaysInNotificationBar());
    prefDoNotDisableDisplay.setChecked(storageSettings.getDoNotDisableDisplay());
    prefSilentModeWhileRecord.setChecked(storageSettings.getSilentModeWhileRecord());
    prefChangeIconToLeft.setChecked(storageSettings.getChangeIconToLeft());
    prefAutoStartAfterRrecord.setChecked(storageSettings.getAutoStartAfterRecord());
    prefPauseWhenCall.setChecked(storageSettings.getPauseWhenCall());

    final String[] stringArrayRecordSourceValues = activity.getResources().getStringArray(com.zensatia.wear.service.R.array.prefs_record_source_options);
    final String stringRecordSourceSummary = getString(com.zensatia.wear.service.R.string.pref_record_source_summary);
    // The lock icon reflects the paid state at creation time only.
    addPaidIcon(prefRecordSource);
    initListPreference(prefRecordSource, stringArrayRecordSourceValues, storageSettings.getRecorderSourcePosition(), stringRecordSourceSummary,
            new OnPreferenceChangeListener() {
              @Override
              public boolean onPreferenceChange(Preference preference, Object newValue) {
                // When unpaid, the change is rejected outright. The purchase screen opens, and
                // even a purchase made there does not apply this particular change.
                if (validatePaid()) {
                  int index = ((ListPreference) preference).findIndexOfValue((String) newValue);
                  initListListener(preference, storageSettings, index);
                  String summary = String.format(stringRecordSourceSummary, stringArrayRecordSourceValues[index]);
                  preference.setSummary(summary);
                  Analitics.getInstance(getActivity()).sendAction(
                          "General settings", preference.getKey(), newValue + ""
                  );
                }
                return false;
              }
            }
    );

    prefToSystemLibrary.setOnPreferenceChangeListener(this);
    prefLocation.setOnPreferenceChangeListener(this);
    prefAlwaysInNotificationBar.setOnPreferenceChangeListener(this);
    prefDoNotDisableDisplay.setOnPreferenceChangeListener(this);
    prefSilentModeWhileRecord.setOnPreferenceChangeListener(this);
    prefChangeIconToLeft.setOnPreferenceChangeListener(this);
    prefAutoStartAfterRrecord.setOnPreferenceChangeListener(this);
    prefPauseWhenCall.setOnPreferenceChangeListener(this);


    // The fragment must be created with an arguments bundle. A missing key reads as false, which
    // removes the whole wear category and skips all wear wiring below.
    boolean needShowWear = arguments.getBoolean("extra_need_show_wear");
    if (!needShowWear) {
      getPreferenceScreen().removePreference(mPreferenceCategoryWear);
    } else {
      prefWearAlwaysInNotificationBar = (CheckBoxPreference) findPreference(getString(R.string.pref_wear_always_in_notification_bar_key));
      addPaidIcon(prefWearAlwaysInNotificationBar);

      prefWearChangeIconToLeft = (CheckBoxPreference) findPreference(getString(R.string.pref_wear_change_icon_to_left_key));
      addPaidIcon(prefWearChangeIconToLeft);

      prefWearAutoStartAfterRrecord = (CheckBoxPreference) findPreference(getString(R.string.pref_wear_auto_start_after_record_key));
      addPaidIcon(prefWearAutoStartAfterRrecord);

      prefWearAutoStopAfter = (ListPreference) findPreference(getString(R.string.pref_wear_auto_stop_after_key));
      addPaidIcon(prefWearAutoStopAfter);

      prefWearSyncBehavior = (ListPreference) findPreference(getString(R.string.pref_wear_sync_behavior_key));

      // Reuses the phone auto-stop option list and summary pattern. The value is still stored
      // under the wear preference's own key, because initListListener keys storage by
      // preference.getKey().
      initListPreference(prefWearAutoStopAfter, stringArrayAutoStopValues, storageSettings.getWearAutoStopAfterOptions(), stringAutoStopSummary,
              new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                  if (validatePaid()) {
                    int index = ((ListPreference) preference).findIndexOfValue((String) newValue);
                    initListListener(preference, storageSettings, index);
                    String summary = String.format(stringAutoStopSummary, stringArrayAutoStopValues[index]);
                    preference.setSummary(summary);
                    // The wear settings are pushed right after the new index is stored, so the
                    // service sends the updated value.
                    PrefsFragment.syncWearSettings(getActivity());
                    Analitics.getInstance(getActivity()).sendAction(
                            "General settings", preference.getKey(), newValue + ""
                    );
                  }
                  return false;
                }
              }
      );

      final String[] stringArraySyncBehaviorValues = activity.getResources().getStringArray(com.zensatia.wear.service.R.array.sync_behavior_options);
      final String stringSyncBehaviorSummary = getString(com.zensatia.wear.service.R.string.pref_sync_behavior_summary);
      initListPreference(prefWearSyncBehavior, stringArraySyncBehaviorValues, storageSettings.getWearSyncBehavior(), stringSyncBehaviorSummary,
              new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                  int index = ((ListPreference) preference).findIndexOfValue((String) newValue);
                  initListListener(preference, storageSettings, index);
                  String summary = String.format(stringSyncBehaviorSummary, stringArraySyncBehaviorValues[index]);
                  preference.setSummary(summary);
                  PrefsFragment.syncWearSettings(getActivity());
                  Analitics.getInstance(getActivity()).sendAction(
                          "General settings", preference.getKey(), newValue + ""
                  );
                  return false;
                }
              }
      );

      prefWearAlwaysInNotificationBar.setChecked(storageSettings.getWearAlwaysInNotificationBar());
      prefWearChangeIconToLeft.setChecked(storageSettings.getWearChangeIconToLeft());
      prefWearAutoStartAfterRrecord.setChecked(storageSettings.getWearAutoStartAfterRecord());

      // Gates the three wear checkboxes behind payment before handing them to the common checkbox
      // handling in onPreferenceChange.
      onPreferenceChangeListenerWear = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          if (validatePaid()) {
            // This delegates storing, analytics, validation and its conditional sync to the
            // shared handler and returns that handler's result, which is always false.
            boolean ok = PrefsFragment.this.onPreferenceChange(preference, newValue);
            return ok;
          }
          return false;
        }
      };

      prefWearAlwaysInNotificationBar.setOnPreferenceChangeListener(onPreferenceChangeListenerWear);
      prefWearChangeIconToLeft.setOnPreferenceChangeListener(onPreferenceChangeListenerWear);
      prefWearAutoStartAfterRrecord.setOnPreferenceChangeListener(onPreferenceChangeListenerWear);
    }

  }

  /**
   * Lists the languages the app has translations for. It resolves one string under English and
   * under every asset locale, and keeps a locale only when its text differs from the English one.
   */
  public static LinkedHashMap<String, String> getAppLanguages(Context ctx) {
    final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
    final Configuration conf = ctx.getResources().getConfiguration();
    // The Configuration object is changed in place while probing, so the original locale is kept
    // here and put back at the end.
    final Locale originalLocale = conf.locale;

    conf.locale = Locale.ENGLISH;
    String baseLoc = new Resources(ctx.getAssets(), dm, conf).getString(com.zensatia.wear.service.R.string.action_settings);

    final LinkedHashMap<String, String> result = new LinkedHashMap<>();

    // English always comes first under its bare code "en", with no country suffix.
    result.put(Locale.ENGLISH.getLanguage(), Locale.ENGLISH.getDisplayLanguage());

    for (final String loc : ctx.getAssets().getLocales()) {
      // The empty string is the default, unqualified locale and is skipped.
      if (!loc.isEmpty()) {
        final Locale locale;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) { //Fix for API 20 and lower
          // On API 20 and lower only the first two characters are used as the language, so the
          // country is empty and the key comes out as, for example, "de_".
          locale = new Locale(loc.substring(0, 2));
        } else {
          // On newer APIs a tag such as "de-DE" gives language "de" and country "DE", producing
          // the key "de_DE".
          locale = Locale.forLanguageTag(loc);
        }
        conf.locale = locale;
        String res = new Resources(ctx.getAssets(), dm, conf).getString(com.zensatia.wear.service.R.string.action_settings);
        // An untranslated locale falls back to the default string, which matches the English text,
        // so it is left out. An English-region locale is left out the same way.
        if (!baseLoc.equals(res)) {
          String language = locale.getLanguage();
          String country = locale.getCountry();
          L.d("LANGUAGE: "+language+"_"+country);
          // A second locale with the same language and country overwrites the display name but
          // keeps its first position in the map.
          result.put(language+"_"+country, locale.getDisplayLanguage());
        }
      }
    }

    conf.locale = originalLocale;
    // Building Resources again with the restored configuration returns the shared asset state to
    // the original locale after the probing above.
    new Resources(ctx.getAssets(), dm, conf);

    return result;
  }



  /**
   * The icon is only added, never cleared, so a preference locked at creation keeps the icon for
   * this fragment's lifetime.
   */
  public void addPaidIcon(final Preference preferenceWear) {
    if (!isPaid) {
      preferenceWear.setIcon(R.drawable.ic_lock_black_18dp);
    }
  }

  /**
   * Stores the chosen position as an int under the preference's key, then selects the same index
   * in the list. The position must be a valid index; findIndexOfValue gives -1 for a value not in
   * the list.
   */
  public void initListListener(Preference preference, StorageSettings storageSettings, int position) {
    storageSettings.setIntByKey(position, preference.getKey());
    ((ListPreference) preference).setValueIndex(position);
  }

  /**
   * The language has its own storage setter instead of the key-based int store used by the other
   * lists.
   */
  public void initListListener(Preference preference, StorageSettings storageSettings, String language) {
    storageSettings.setLanguage(language);
    ((ListPreference) preference).setValue(language);
  }

  /**
   * The map's key set and value collection iterate in the same insertion order, so entry values
   * and entries line up by index. A stored code missing from the map leaves no item selected and
   * formats the summary with "null".
   */
  private void initListPreference(ListPreference listPreference, LinkedHashMap<String, String> selectLanguageEntries, String selectLanguageValue, String textPattern, Preference.OnPreferenceChangeListener listener) {
    Set<String> strings = selectLanguageEntries.keySet();
    String[] selectLanguageValues = strings.toArray(new String[strings.size()]);
    listPreference.setEntryValues(selectLanguageValues);
    Collection<String> values = selectLanguageEntries.values();
    String[] selectLanguageEntries2 = (String[]) values.toArray(new String[values.size()]);
    listPreference.setEntries(selectLanguageEntries2);

    listPreference.setValue(selectLanguageValue);
    String summary = String.format(textPattern, selectLanguageEntries.get(selectLanguageValue));
    listPreference.setSummary(summary);
    listPreference.setOnPreferenceChangeListener(listener);
  }

  /**
   * The same array serves as entries and entry values, and the stored setting is a position in it.
   * storagePosition must lie within 0 to length minus 1, or both setValueIndex and the summary
   * lookup throw.
   */
  private void initListPreference(ListPreference listPreference, String[] entry, int storagePosition, String textPattern, OnPreferenceChangeListener listener) {
    listPreference.setEntries(entry);
    listPreference.setEntryValues(entry);
    listPreference.setValueIndex(storagePosition);
    String summary = String.format(textPattern, entry[storagePosition]);
    listPreference.setSummary(summary);
    listPreference.setOnPreferenceChangeListener(listener);
  }

  /**
   * Shared handler for the phone checkboxes and, after the paid check, the wear checkboxes. It
   * records analytics, applies and stores the boolean under the preference key, then validates the
   * wear recording settings.
   */
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    StorageSettings storageSettings = StorageSettings.getInstance(getActivity());
    Analitics.getInstance(getActivity()).sendAction(
            "General settings", preference.getKey(), newValue + ""
    );

    if (preference instanceof CheckBoxPreference) {
      // newValue for a CheckBoxPreference is a Boolean, which the cast depends on.
      boolean checked = (Boolean) newValue;
      ((CheckBoxPreference) preference).setChecked(checked);
      storageSettings.setBooleanByKey(checked, preference.getKey());
    } else if (preference instanceof ListPreference) {
    }

    // The wear sync only happens when validation calls onValidateOk; otherwise the stored value
    // stays, but nothing is sent to the watch.
    StorageSettings.validateWearRecordSettings(getActivity(), new IValidateSettingsCallback() {
      @Override
      public void onValidateOk() {
        syncWearSettings(getActivity());
      }
    });

    // False because the checkbox was already set and stored manually above.
    return false;
  }


  /**
   * Returns the paid state as it was before the call. When unpaid and attached, it also opens the
   * purchase screen, but the caller still gets false.
   */
  private boolean validatePaid() {
    boolean hasPayment = isPaid;
    if (!hasPayment) {
      Activity activity = getActivity();
      if (activity != null) {
        L.d("checkPaid validatePaid");
        startActivity(new Intent(activity, PurchaseActivity.class));
      }
    }
    return hasPayment;
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (null != data) {
      onSelectDirectory(data.getStringExtra("selected_dir"));
    }
  }

  /**
   * The chosen folder becomes both the recording path and the playback path. The summary is then
   * re-read from the cached StorageSettings instance.
   */
  public void onSelectDirectory(String path) {
    final Activity activity = getActivity();
    // A result arriving after the fragment has detached is dropped without storing anything.
    if (null != activity) {
      StorageSettings.getInstance(activity).setCurrentRecordPath(path);
      StorageSettings.getInstance(activity).setCurrentPlayedPath(path);
      mStoragePreference.setSummary(storageSettings.getCurrentRecordPath());
    }
  }

  /**
   * Static so the language listener and other callers can trigger a sync. The activity must be
   * non-null, since it provides both the intent's context and startService.
   */
  public static void syncWearSettings(final Activity activity) {
    Intent intentStartWearRecording2 = new Intent("com.zensatia.dictaphone.ACTION_SET_WEAR_SETTINGS", null, activity, PhoneRecorderService.class);
    activity.startService(intentStartWearRecording2);
  }

  /**
   * Implemented by the host so it can restart itself when the app language changes.
   */
  public interface OnSettingsChanged {
    void needRestartActivity();
  }

  public void setCallback(OnSettingsChanged callback) {
    this.callback = callback;
  }
}
