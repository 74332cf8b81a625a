/*
 * Stores the app's phone and wear recording, storage, cloud and interface settings in one private
 * SharedPreferences file, "general_settings", through a single lazily created instance. Each
 * setting is a getter and setter around one key; the key is either a literal or a string resource,
 * with a suffix from the audio_encoder_sufix array for per-format values or "_" plus a type number
 * for cloud and social values. Phone and wear settings use separate keys, so changing one never
 * touches the other. Some getters repair missing or out-of-range values by writing a default back
 * before returning it.
 */
package com.zensatia.wear.service.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zensatia.wear.service.IValidateSettingsCallback;
import com.zensatia.wear.service.R;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StorageSettings {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance to another thread.
     */
    private static volatile StorageSettings instance = null;
    /**
     * Holds whichever Context was passed to the first getInstance call; it is used for every
     * resource lookup that turns a string id into a preference key.
     */
    private Context mContext = null;

    private StorageSettings(Context context) {
        mContext = context;
        mPrefs = mContext.getSharedPreferences("general_settings", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call builds the instance, and its context is kept; the context argument of
     * every later call is ignored. The second null check inside the lock stops two threads that
     * both passed the first check from each creating an instance.
     */
    public static StorageSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (StorageSettings.class) {
                if (instance == null) {
                    instance = new StorageSettings(context);
                }
            }
        }
        return instance;
    }

    /**
     * Final but assigned in the constructor, which runs before any getter can read it.
     */
    private final SharedPreferences mPrefs;
    private int mCurrentStorageIndex = 0;

    public int getCurrentVersion() {
        String pref_current_version = mContext.getString(R.string.pref_current_version);
        // Returns 1 when nothing has been saved yet.
        int current_version = mPrefs.getInt(pref_current_version, 1);
        return current_version;
    }

    public void setCurrentVersion(int current_version) {
        String pref_current_version = mContext.getString(R.string.pref_current_version);
        // commit writes to disk synchronously and blocks the caller; its boolean result is ignored
        // here and in the other setters that use it.
        mPrefs.edit().putInt(pref_current_version, current_version).commit();
    }

    public int getCountAppOpened() {
        String pref_count_app_opened = mContext.getString(R.string.pref_count_app_opened);
        int count_app_opened = mPrefs.getInt(pref_count_app_opened, 1);
        return count_app_opened;
    }

    public void setCountAppOpened(int count_app_opened) {
        String pref_count_app_opened = mContext.getString(R.string.pref_count_app_opened);
        // Unlike most setters, apply queues the write asynchronously, so a read straight after
        // this call still sees the new value in memory.
        mPrefs.edit().putInt(pref_count_app_opened, count_app_opened).apply();
    }

    /**
     * Returns the record path, which is never null because getCurrentRecordPath already stores
     * Constants.START_DIRECTORY on first use.
     */
    public String initDefaultStorage() {
        String storagePath = getCurrentRecordPath();
        if (storagePath == null) {
            // Init default value
            storagePath = Constants.START_DIRECTORY;
            setCurrentRecordPath(storagePath);
            setCurrentPlayedPath(storagePath);
        }
        return storagePath;
    }

    public void setCurrentRecordPath(String currentPath) {
        mPrefs.edit().putString("rec_storage", currentPath).commit();
    }

    /**
     * On first use, when "rec_storage" is absent, both the record and play paths are set to
     * Constants.START_DIRECTORY and saved, so this method never returns null.
     */
    public String getCurrentRecordPath() {
        String storagePath = mPrefs.getString("rec_storage", null);
        if (storagePath == null) {
            // Init default value
            storagePath = Constants.START_DIRECTORY;
            setCurrentRecordPath(storagePath);
            setCurrentPlayedPath(storagePath);
        }
        return storagePath;
    }

    public int getAudioFormat() {
        String pref_audio_format = mContext.getString(R.string.pref_audio_format);
        // Stores a position rather than a format value; with no saved value the position is 2.
        int current_format_position = mPrefs.getInt(pref_audio_format, 2);
        return current_format_position;
    }

    public void setAudioFormat(int current_format_position) {
        String pref_audio_format = mContext.getString(R.string.pref_audio_format);
        mPrefs.edit().putInt(pref_audio_format, current_format_position).commit();
    }

    public int getWearAudioFormat() {
        String pref_wear_audio_format = mContext.getString(R.string.pref_wear_audio_format);
        int current_audio_format = mPrefs.getInt(pref_wear_audio_format, 2);
        return current_audio_format;
    }

    public void setWearAudioFormat(int current_audio_format) {
        String pref_audio_format = mContext.getString(R.string.pref_wear_audio_format);
        mPrefs.edit().putInt(pref_audio_format, current_audio_format).commit();
    }

    public void setSamplerateIndex(int formatPos, int currentBitRate) {
        // formatPos indexes the audio_encoder_sufix resource array, so a position outside that
        // array throws ArrayIndexOutOfBoundsException before anything is written.
        String sufix = mContext.getResources().getStringArray(R.array.audio_encoder_sufix)[formatPos];
        mPrefs.edit().putInt("current_bitrate" + sufix, currentBitRate).commit();
    }

    /**
     * Reads the per-format value stored as "current_bitrate" plus the format suffix, with 0 as the
     * default.
     */
    public int getSamplerateIndex(int formatPos) {
        String sufix = mContext.getResources().getStringArray(R.array.audio_encoder_sufix)[formatPos];
        int currentBitrate = mPrefs.getInt("current_bitrate" + sufix, 0);
        // Values outside 0 to 100 are reset: a stored 150 or -1 is overwritten with 0, saved, and
        // 0 is returned.
        if (currentBitrate <= -1 || currentBitrate > 100) {
            //setDefault
            setSamplerateIndex(formatPos, 0);
            currentBitrate = 0;
        }
        return currentBitrate;
    }

    public void setWearSamplerateIndex(int formatPos, int currentBitRate) {
        String sufix = mContext.getResources().getStringArray(R.array.audio_encoder_sufix)[formatPos];
        mPrefs.edit().putInt("wear_current_bitrate" + sufix, currentBitRate).commit();
    }

    public int getWearSamplerateIndex(int formatPos) {
        String sufix = mContext.getResources().getStringArray(R.array.audio_encoder_sufix)[formatPos];
        // Uses the "wear_current_bitrate" prefix, so wear values never collide with the phone
        // values for the same format.
        int currentBitrate = mPrefs.getInt("wear_current_bitrate" + sufix, 0);
        if (currentBitrate <= -1 || currentBitrate > 100) {
            //setDefault
            setWearSamplerateIndex(formatPos, 0);
            currentBitrate = 0;
        }
        return currentBitrate;
    }

    /**
     * validateWearRecordSettings uses this check to decide whether wear audio defaults must be
     * saved.
     */
    public boolean hasWearSamplerate() {
        return mPrefs.contains("wear_current_bitrate");
    }

    public int getRecorderSourcePosition() {
        String prefs_source_record = mContext.getString(R.string.prefs_source_record);
        int source_record_position = mPrefs.getInt(prefs_source_record, 0);
        return source_record_position;
    }

    public void setStereo(boolean isStereo) {
        mPrefs.edit().putBoolean("getStereo", isStereo).commit();
    }

    public boolean getStereo() {
        boolean isStereo = mPrefs.getBoolean("getStereo", false);
        return isStereo;
    }

    public void setWearStereo(boolean isStereo) {
        mPrefs.edit().putBoolean("wear_isStereo", isStereo).commit();
    }

    public boolean getWearStereo() {
        boolean isStereo = mPrefs.getBoolean("wear_isStereo", false);
        return isStereo;
    }

    public boolean get16Bit() {
        // Defaults to true when nothing has been saved.
        boolean is16bit = mPrefs.getBoolean("16_bit", true);
        return is16bit;
    }

    public void setWear16Bit(boolean is16bit) {
        mPrefs.edit().putBoolean("wear_16_bit", is16bit).commit();
    }

    public boolean getWear16Bit() {
        boolean is16bit = mPrefs.getBoolean("wear_16_bit", true);
        return is16bit;
    }

    public void setCurrentPlayedPath(String currentPath) {
        mPrefs.edit().putString("play_storage", currentPath).commit();
    }

    public String getCurrentPlayedPath() {
        // Can return null when neither this setter nor the first-use branch of
        // getCurrentRecordPath has run yet.
        String storagePath = mPrefs.getString("play_storage", null);
        return storagePath;
    }

    /**
     * Writes each number followed by a comma, so [2, 16, 44100] is stored as "2,16,44100," with
     * "wear_formats_len" 3; the count is saved in the same commit so the two values stay in step.
     */
    public void setWearFormats(ArrayList<Integer> separateFormats) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < separateFormats.size(); i++) {
            str.append(separateFormats.get(i)).append(",");
        }
        mPrefs.edit()
                .putInt("wear_formats_len", separateFormats.size())
                .putString("wear_formats", str.toString())
                .commit();
    }

    /**
     * The defaults describe three values, so a fresh install reads back 2, 16 and 44100.
     */
    public ArrayList<SupportAudioFormat> getWearFormats() {
        String s = mPrefs.getString("wear_formats", "2,16,44100");
        int mFormatsLen = mPrefs.getInt("wear_formats_len", 3);

        // StringTokenizer skips the empty token after the trailing comma; exactly mFormatsLen
        // tokens are read, so a stored length larger than the token count throws
        // NoSuchElementException, and a non-numeric token throws NumberFormatException.
        StringTokenizer st = new StringTokenizer(s, ",");
        ArrayList<Integer> savedList = new ArrayList<Integer>(mFormatsLen);
        for (int i = 0; i < mFormatsLen; i++) {
            savedList.add(Integer.parseInt(st.nextToken()));
        }
        return AudioUtils.convertIntArrayToSAF(savedList);
    }

    public float getGain() {
        // A gain of 1 is returned when none has been saved; the wear gain below uses its own key
        // and the same default.
        float gain = mPrefs.getFloat("setting_gain", 1f);
        return gain;
    }

    public void setGain(float gain) {
        mPrefs.edit().putFloat("setting_gain", gain).commit();
    }

    public float getWearGain() {
        float gain = mPrefs.getFloat("pref_wear_setting_gain", 1f);
        return gain;
    }

    public void setWearGain(float gain) {
        mPrefs.edit().putFloat("pref_wear_setting_gain", gain).commit();
    }

    public boolean getAddToSystemLibrary() {
        String pref_to_system_library = mContext.getString(R.string.pref_to_system_library);
        boolean add_to_system_library = mPrefs.getBoolean(pref_to_system_library, false);
        return add_to_system_library;
    }

    public boolean getAddLocation() {
        String pref_location = mContext.getString(R.string.pref_location);
        boolean add_location = mPrefs.getBoolean(pref_location, true);
        return add_location;
    }

    public boolean getAlwaysInNotificationBar() {
        String pref_always_in_notification_bar = mContext.getString(R.string.pref_always_in_notification_bar);
        // Both this and the wear variant default to true, unlike most flags here, which default to
        // false.
        boolean always_in_notification_bar = mPrefs.getBoolean(pref_always_in_notification_bar, true);
        return always_in_notification_bar;
    }

    public boolean getWearAlwaysInNotificationBar() {
        String pref_wear_always_in_notification_bar = mContext.getString(R.string.pref_wear_always_in_notification_bar);
        boolean always_in_notification_bar = mPrefs.getBoolean(pref_wear_always_in_notification_bar, true);
        return always_in_notification_bar;
    }

    public boolean getDoNotDisableDisplay() {
        String pref_do_not_disable_display = mContext.getString(R.string.pref_do_not_disable_display);
        boolean do_not_disable_display = mPrefs.getBoolean(pref_do_not_disable_display, false);
        return do_not_disable_display;
    }

    public boolean getSilentModeWhileRecord() {
        String pref_silent_mode_while_record = mContext.getString(R.string.pref_silent_mode_while_record);
        boolean silent_mode_while_record = mPrefs.getBoolean(pref_silent_mode_while_record, false);
        return silent_mode_while_record;
    }

    public boolean getChangeIconToLeft() {
        String pref_change_icon_to_left = mContext.getString(R.string.pref_change_icon_to_left);
        boolean change_icon_to_left = mPrefs.getBoolean(pref_change_icon_to_left, false);
        return change_icon_to_left;
    }

    public boolean getWearChangeIconToLeft() {
        String pref_wear_change_icon_to_left = mContext.getString(R.string.pref_wear_change_icon_to_left);
        boolean change_icon_to_left = mPrefs.getBoolean(pref_wear_change_icon_to_left, false);
        return change_icon_to_left;
    }

    public boolean getAutoStartAfterRecord() {
        String pref_auto_start_after_record = mContext.getString(R.string.pref_auto_start_after_record);
        boolean auto_start_after_record = mPrefs.getBoolean(pref_auto_start_after_record, false);
        return auto_start_after_record;
    }

    public boolean getWearAutoStartAfterRecord() {
        String pref_auto_start_after_record = mContext.getString(R.string.pref_wear_auto_start_after_record);
        boolean auto_start_after_record = mPrefs.getBoolean(pref_auto_start_after_record, false);
        return auto_start_after_record;
    }

    public boolean getPauseWhenCall() {
        String pref_pause_when_call = mContext.getString(R.string.pref_pause_when_call);
        boolean pause_when_call = mPrefs.getBoolean(pref_pause_when_call, false);
        return pause_when_call;
    }

    public void setEchoSuppression(boolean echoSupressionOn) {
        mPrefs.edit().putBoolean("pref_echo_suppression", echoSupressionOn).commit();
    }

    public boolean getEchoSuppression() {
        boolean echoSupressionOn = mPrefs.getBoolean("pref_echo_suppression", false);
        return echoSupressionOn;
    }

    public void setWearEchoSuppression(boolean echoSupressionOn) {
        mPrefs.edit().putBoolean("pref_wear_echo_suppression", echoSupressionOn).commit();
    }

    public boolean getWearEchoSuppression() {
        boolean echoSupressionOn = mPrefs.getBoolean("pref_wear_echo_suppression", false);
        return echoSupressionOn;
    }

    public void setNoizeSuppression(boolean isOn) {
        mPrefs.edit().putBoolean("pref_noize_suppression", isOn).commit();
    }

    public boolean getNoizeSuppression() {
        boolean isOn = mPrefs.getBoolean("pref_noize_suppression", false);
        return isOn;
    }

    public void setWearNoizeSuppression(boolean isOn) {
        mPrefs.edit().putBoolean("pref_wear_noize_suppression", isOn).commit();
    }

    public boolean getWearNoizeSuppression() {
        boolean isOn = mPrefs.getBoolean("pref_wear_noize_suppression", false);
        return isOn;
    }

    public void setSkipQuiet(boolean isSkipQuiet) {
        mPrefs.edit().putBoolean("pref_skip_quiet", isSkipQuiet).commit();
    }

    public boolean getSkipQuiet() {
        boolean isSkipQuiet = mPrefs.getBoolean("pref_skip_quiet", false);
        return isSkipQuiet;
    }

    public void setWearSkipQuiet(boolean isSkipQuiet) {
        mPrefs.edit().putBoolean("pref_wear_skip_quiet", isSkipQuiet).commit();
    }

    public boolean getWearSkipQuiet() {
        boolean isSkipQuiet = mPrefs.getBoolean("pref_wear_skip_quiet", false);
        return isSkipQuiet;
    }

    /**
     * The boxed Long is unboxed by putLong, so passing null throws NullPointerException.
     */
    public void setWearFreeSpace(Long freeSpace) {
        mPrefs.edit().putLong("pref_wear_free_space", freeSpace).commit();
    }

    public long getWearFreeSpace() {
        long freeSpace = mPrefs.getLong("pref_wear_free_space", 0L);
        return freeSpace;
    }

    /**
     * Each type gets its own key, for example type 2 uses "social_like_dismiss_2"; written with
     * apply, so the write is asynchronous.
     */
    public void setSocialAsDismiss(int type, boolean isDismiss) {
        mPrefs.edit().putBoolean("social_like_dismiss_" + type, isDismiss).apply();
    }

    public boolean getSocialAsDismiss(int type) {
        return mPrefs.getBoolean("social_like_dismiss_" + type, false);
    }

    public void setLanguage(String language) {
        String pref_select_language = mContext.getString(R.string.pref_select_language);
        mPrefs.edit().putString(pref_select_language, language).apply();
    }

    public String getLanguage() {
        String pref_select_language = mContext.getString(R.string.pref_select_language);
        // Without a saved choice this falls back to the language code of the current resource
        // configuration locale, and that fallback is not written back.
        String select_language = mPrefs.getString(pref_select_language, mContext.getResources().getConfiguration().locale.getLanguage());
        return select_language;
    }

    public int getHowToCallRecord() {
        String pref_how_call_record = mContext.getString(R.string.pref_how_call_record);
        // The phone default is 1 while the wear default below is 0, so the two settings start out
        // different.
        int how_call_record_string = mPrefs.getInt(pref_how_call_record, 1);
        return how_call_record_string;
    }

    public int getWearHowToCallRecord() {
        String pref_wear_how_call_record = mContext.getString(R.string.pref_wear_how_call_record);
        int how_call_record_string = mPrefs.getInt(pref_wear_how_call_record, 0);
        return how_call_record_string;
    }

    public int getAutoStopAfterOptions() {
        String pref_auto_stop_after = mContext.getString(R.string.pref_auto_stop_after);
        int auto_stop_after_options_string = mPrefs.getInt(pref_auto_stop_after, 0);
        return auto_stop_after_options_string;
    }

    public int getWearAutoStopAfterOptions() {
        String pref_wear_auto_stop_after = mContext.getString(R.string.pref_wear_auto_stop_after);
        int auto_stop_after_options_string = mPrefs.getInt(pref_wear_auto_stop_after, 0);
        return auto_stop_after_options_string;
    }

    public int getWearSyncBehavior() {
        String pref_wear_sync_behavior = mContext.getString(R.string.pref_wear_sync_behavior);
        // Returns 2 when no wear sync behavior has been saved.
        int sync_behavior_int = mPrefs.getInt(pref_wear_sync_behavior, 2);
        return sync_behavior_int;
    }

    /**
     * Writes under any key, including keys this class reads with another type; storing an int
     * under "rec_storage", for instance, makes the later getString read throw ClassCastException.
     */
    public void setIntByKey(int value, String key) {
        mPrefs.edit().putInt(key, value).commit();
    }

    public void setBooleanByKey(boolean value, String key) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Reading the wear formats first makes a stored list that cannot be parsed throw here, before
     * any defaults are written or the callback runs. The returned list is discarded. When no wear
     * sample-rate key is present, AudioUtils saves the wear defaults, and then onValidateOk is
     * called whenever no exception was thrown.
     */
    public static void validateWearRecordSettings(Context context, IValidateSettingsCallback iChooseSettingsCallback) {
        StorageSettings storageSettings = StorageSettings.getInstance(context);
        storageSettings.getWearFormats();

        if (!storageSettings.hasWearSamplerate()) {
            AudioUtils.saveWearDefaultsAudioFormatFromSettings(context);
        }
        iChooseSettingsCallback.onValidateOk();
    }

    public boolean getCloudLogin(int type) {
        String prefs_cloud_login = mContext.getString(R.string.prefs_cloud_login);
        // The key is the resource prefix joined to the type with "_", so each cloud type keeps its
        // own login flag; the sync type and tag-all values below follow the same pattern.
        boolean cloud_is_login = mPrefs.getBoolean(prefs_cloud_login + "_" + type, false);
        return cloud_is_login;
    }

    public void setCloudLogin(int type, boolean content) {
        String prefs_cloud_login = mContext.getString(R.string.prefs_cloud_login);
        mPrefs.edit().putBoolean(prefs_cloud_login + "_" + type, content).commit();
    }

    public int getCloudSyncType(int type) {
        String prefs_cloud_sync_type = mContext.getString(R.string.prefs_cloud_sync_type);
        int cloud_sync_type = mPrefs.getInt(prefs_cloud_sync_type + "_" + type, 0);
        return cloud_sync_type;
    }

    public void setCloudSyncType(int type, int option) {
        String prefs_cloud_sync_type = mContext.getString(R.string.prefs_cloud_sync_type);
        mPrefs.edit().putInt(prefs_cloud_sync_type + "_" + type, option).commit();
    }

    public void setCloudTagAll(int type, boolean checked) {
        String prefs_cloud_tag_all = mContext.getString(R.string.prefs_cloud_tag_all);
        mPrefs.edit().putBoolean(prefs_cloud_tag_all + "_" + type, checked).commit();
    }

    public boolean getCloudTagAll(int type) {
        String prefs_cloud_tag_all = mContext.getString(R.string.prefs_cloud_tag_all);
        boolean checked = mPrefs.getBoolean(prefs_cloud_tag_all + "_" + type, false);
        return checked;
    }
}
