/*
 * Keeps recording, storage, cloud, wear and interface preferences in one private SharedPreferences
 * file named "general_settings" behind a lazily created singleton. Each getter returns a fixed
 * default when its key is absent. Keys are either literal strings or string resources resolved
 * through the stored Context, and some are built by appending a per-format suffix or a "_" plus a
 * type number. Most setters write with commit, which blocks until the value is on disk, while a
 * few use apply, which writes in the background. Callers must go through getInstance, and prepare
 * reads the wear formats before reporting completion.
 */
package com.zensatia.audiorecorder;

import android.content.Context;
import android.content.SharedPreferences;

import com.zensatia.recorder.Completable;
import com.zensatia.recorder.ResourceIds.ArrayIds;
import com.zensatia.recorder.ResourceIds.StringIds;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class AppSettings {
    /**
     * Marked volatile so that the instance published inside the lock in getInstance is fully
     * visible to threads that read it without taking the lock.
     */
    private static volatile AppSettings instance = null;
    /**
     * Context from the first getInstance call; every later call resolves resource keys and
     * defaults through it, whatever context that later caller passes.
     */
    private Context context;
    private int counter = 0;
    private final SharedPreferences preferences;

    /**
     * Private, so getInstance is the only way to create the object.
     */
    private AppSettings(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("general_settings", Context.MODE_PRIVATE);
    }

    public int getCurrentVersion() {
        return preferences.getInt(context.getString(StringIds.pref_current_version), 1);
    }

    public void setCurrentVersion(int currentVersion) {
        preferences.edit().putInt(context.getString(StringIds.pref_current_version), currentVersion).commit();
    }

    public boolean isPauseWhenCall() {
        return preferences.getBoolean(context.getString(StringIds.pref_pause_when_call), false);
    }

    public String getLanguage() {
        // When nothing is stored, the default is the language of the current configuration locale,
        // and it is returned without being saved.
        return preferences.getString(context.getString(StringIds.pref_select_language), context.getResources().getConfiguration().locale.getLanguage());
    }

    public void setLanguage(String language) {
        preferences.edit().putString(context.getString(StringIds.pref_select_language), language).apply();
    }

    public int getSourceRecord() {
        return preferences.getInt(context.getString(StringIds.prefs_source_record), 0);
    }

    public boolean isStereo() {
        return preferences.getBoolean("getStereo", false);
    }

    public void setStereo(boolean stereo) {
        preferences.edit().putBoolean("getStereo", stereo).commit();
    }

    public boolean is16Bit() {
        return preferences.getBoolean("16_bit", true);
    }

    /**
     * Writes under whatever key the caller gives, so the key must match the literal a getter
     * reads, for example "16_bit" for is16Bit, which has no dedicated setter here.
     */
    public void putIntPref(int value, String key) {
        preferences.edit().putInt(key, value).commit();
    }

    public void putBooleanPref(boolean value, String key) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public boolean isEchoSuppression() {
        return preferences.getBoolean("pref_echo_suppression", false);
    }

    public boolean isNoiseSuppression() {
        return preferences.getBoolean("pref_noize_suppression", false);
    }

    public boolean isSkipQuiet() {
        return preferences.getBoolean("pref_skip_quiet", false);
    }

    public void setGain(float gain) {
        preferences.edit().putFloat("setting_gain", gain).commit();
    }

    public float getGain() {
        return preferences.getFloat("setting_gain", 1.0f);
    }

    public void setEchoSuppression(boolean enabled) {
        preferences.edit().putBoolean("pref_echo_suppression", enabled).commit();
    }

    public void setNoiseSuppression(boolean enabled) {
        preferences.edit().putBoolean("pref_noize_suppression", enabled).commit();
    }

    public void setSkipQuiet(boolean enabled) {
        preferences.edit().putBoolean("pref_skip_quiet", enabled).commit();
    }

    public boolean isSaveToSystemLibrary() {
        return preferences.getBoolean(context.getString(StringIds.pref_to_system_library), false);
    }

    public static AppSettings getInstance(Context context) {
        // Reads the volatile field once into a local, so the common path, where the instance
        // already exists, costs one volatile read and takes no lock.
        AppSettings localInstance = instance;
        if (localInstance == null) {
            synchronized (AppSettings.class) {
                localInstance = instance;
                // Checked again under the lock so that two threads racing past the first check
                // still create only one instance.
                if (localInstance == null) {
                    instance = localInstance = new AppSettings(context);
                }
            }
        }
        return localInstance;
    }

    public int getAppOpenCount() {
        return preferences.getInt(context.getString(StringIds.pref_count_app_opened), 1);
    }

    public void setAppOpenCount(int openCount) {
        preferences.edit().putInt(context.getString(StringIds.pref_count_app_opened), openCount).apply();
    }

    public int getAudioFormat() {
        return preferences.getInt(context.getString(StringIds.pref_audio_format), 2);
    }

    public void setAudioFormat(int format) {
        preferences.edit().putInt(context.getString(StringIds.pref_audio_format), format).commit();
    }

    /**
     * The suffix comes from the audio_encoder_sufix array at index audioFormat, so an index
     * outside that array throws ArrayIndexOutOfBoundsException. A stored value outside 0..100 is
     * written back as 0: a stored 150 or -1 returns 0 and persists 0. An absent key returns 0
     * without writing anything.
     */
    public int getBitrate(int audioFormat) {
        String sufix = context.getResources().getStringArray(ArrayIds.audio_encoder_sufix)[audioFormat];
        int bitrate = preferences.getInt("current_bitrate" + sufix, 0);
        if (bitrate <= -1 || bitrate > 100) {
            setBitrate(audioFormat, 0);
            bitrate = 0;
        }
        return bitrate;
    }

    public void setBitrate(int audioFormat, int bitrate) {
        preferences.edit().putInt("current_bitrate" + context.getResources().getStringArray(ArrayIds.audio_encoder_sufix)[audioFormat], bitrate).commit();
    }

    /**
     * Initialised on first use: when no path is stored, the default recordings directory is saved
     * as both the record and the play path, so afterwards getPlayStorage stops returning null as
     * well.
     */
    public String getRecStoragePath() {
        String recStorage = preferences.getString("rec_storage", null);
        if (recStorage == null) {
            recStorage = AppConstants.getRecordingsDirPath(context);
            setRecStorage(recStorage);
            setPlayStorage(recStorage);
        }
        return recStorage;
    }

    public void setRecStorage(String recStorage) {
        preferences.edit().putString("rec_storage", recStorage).commit();
    }

    /**
     * Returns null until setPlayStorage or the first getRecStoragePath call has stored a path.
     */
    public String getPlayStorage() {
        return preferences.getString("play_storage", null);
    }

    public void setPlayStorage(String playStorage) {
        preferences.edit().putString("play_storage", playStorage).commit();
    }

    public String getStoragePath() {
        // getRecStoragePath yields null only if the default directory path it fell back to was
        // itself null, so the branch below runs only in that case and retries the same default.
        String recStorage = getRecStoragePath();
        if (recStorage == null) {
            recStorage = AppConstants.getRecordingsDirPath(context);
            setRecStorage(recStorage);
            setPlayStorage(recStorage);
        }
        return recStorage;
    }

    public int getAutoStopAfter() {
        return preferences.getInt(context.getString(StringIds.pref_auto_stop_after), 0);
    }

    public int getHowCallRecord() {
        return preferences.getInt(context.getString(StringIds.pref_how_call_record), 1);
    }

    /**
     * The key is the resource string, then "_", then the type, so each type number has its own
     * flag. For type 2 the key is that string followed by "_2". The cloud setters and getters
     * below build the same pattern, so changing it in one place means changing its paired method
     * too.
     */
    public void setCloudLogin(int type, boolean login) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(StringIds.prefs_cloud_login));
        sb.append("_");
        sb.append(type);
        preferences.edit().putBoolean(sb.toString(), login).commit();
    }

    public void setCloudTagAll(int type, boolean tagAll) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(StringIds.prefs_cloud_tag_all));
        sb.append("_");
        sb.append(type);
        preferences.edit().putBoolean(sb.toString(), tagAll).commit();
    }

    public void setCloudSyncType(int type, int syncType) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(StringIds.prefs_cloud_sync_type));
        sb.append("_");
        sb.append(type);
        preferences.edit().putInt(sb.toString(), syncType).commit();
    }

    public boolean isCloudLogin(int type) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(StringIds.prefs_cloud_login));
        sb.append("_");
        sb.append(type);
        return preferences.getBoolean(sb.toString(), false);
    }

    public boolean isCloudTagAll(int type) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(StringIds.prefs_cloud_tag_all));
        sb.append("_");
        sb.append(type);
        return preferences.getBoolean(sb.toString(), false);
    }

    public int getCloudSyncType(int type) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(StringIds.prefs_cloud_sync_type));
        sb.append("_");
        sb.append(type);
        return preferences.getInt(sb.toString(), 0);
    }

    public boolean isLocationEnabled() {
        return preferences.getBoolean(context.getString(StringIds.pref_location), true);
    }

    public boolean isAlwaysInNotificationBar() {
        return preferences.getBoolean(context.getString(StringIds.pref_always_in_notification_bar), true);
    }

    public boolean isKeepDisplayOn() {
        return preferences.getBoolean(context.getString(StringIds.pref_do_not_disable_display), false);
    }

    public boolean isSilentModeWhileRecord() {
        return preferences.getBoolean(context.getString(StringIds.pref_silent_mode_while_record), false);
    }

    public boolean isChangeIconToLeft() {
        return preferences.getBoolean(context.getString(StringIds.pref_change_icon_to_left), false);
    }

    /**
     * The key is "social_like_dismiss_" plus count. The setter builds the same key by
     * concatenation, so every count value keeps its own dismissed flag.
     */
    public boolean isSocialLikeDismissed(int count) {
        StringBuilder sb = new StringBuilder();
        sb.append("social_like_dismiss_");
        sb.append(count);
        return preferences.getBoolean(sb.toString(), false);
    }

    public void setSocialLikeDismissed(int count, boolean dismiss) {
        preferences.edit().putBoolean("social_like_dismiss_" + count, dismiss).apply();
    }

    public boolean isAutoStartAfterRecord() {
        return preferences.getBoolean(context.getString(StringIds.pref_auto_start_after_record), false);
    }

    /**
     * Runs synchronously and calls finish on the calling thread. Wear formats are read first,
     * so a malformed stored list throws before finish.
     */
    public static void prepare(Context context, Completable callback) {
        AppSettings settings = AppSettings.getInstance(context);
        settings.getWearFormats();
        // Recording preferences are rebuilt only while the wear format has no stored rate.
        if (!settings.hasWearBitrate()) {
            WavUtils.updateRecordingPreferences(context);
        }
        callback.finish();
    }

    public long getWearFreeSpace() {
        return preferences.getLong("pref_wear_free_space", 0);
    }

    /**
     * Takes a boxed Long, so passing null throws NullPointerException when it is unboxed for
     * putLong.
     */
    public void setWearFreeSpace(Long free) {
        preferences.edit().putLong("pref_wear_free_space", free).commit();
    }

    public int getWearSyncBehavior() {
        return preferences.getInt(context.getString(StringIds.pref_wear_sync_behavior), 2);
    }

    public void setWearStereo(boolean stereo) {
        preferences.edit().putBoolean("wear_isStereo", stereo).commit();
    }

    public boolean isWearStereo() {
        return preferences.getBoolean("wear_isStereo", false);
    }

    public void setWear16Bit(boolean wear16bit) {
        preferences.edit().putBoolean("wear_16_bit", wear16bit).commit();
    }

    public boolean isWear16Bit() {
        return preferences.getBoolean("wear_16_bit", true);
    }

    /**
     * Serialises the list with a trailing comma: [2, 16, 44100] becomes "2,16,44100,". The count
     * is stored separately, and both values go into one commit so they stay consistent.
     * StringTokenizer skips the trailing empty token when the list is read back.
     */
    public void setWearFormats(ArrayList<Integer> wearFormats) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < wearFormats.size(); i++) {
            sb.append(wearFormats.get(i)).append(",");
        }
        preferences.edit().putInt("wear_formats_len", wearFormats.size()).putString("wear_formats", sb.toString()).commit();
    }

    /**
     * Reads exactly len tokens, defaulting to "2,16,44100" and 3. Extra tokens are ignored, fewer
     * tokens than len throw NoSuchElementException, and a non-numeric token throws
     * NumberFormatException. The parsed integers are handed to WavUtils.buildFormats.
     */
    public ArrayList<AudioFormat> getWearFormats() {
        String formats = preferences.getString("wear_formats", "2,16,44100");
        int len = preferences.getInt("wear_formats_len", 3);
        StringTokenizer st = new StringTokenizer(formats, ",");
        ArrayList<Integer> list = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            list.add(Integer.parseInt(st.nextToken()));
        }
        return WavUtils.buildFormats(list);
    }

    public float getWearGain() {
        return preferences.getFloat("pref_wear_setting_gain", 1.0f);
    }

    public void setWearGain(float gain) {
        preferences.edit().putFloat("pref_wear_setting_gain", gain).commit();
    }

    public int getWearAudioFormat() {
        return preferences.getInt(context.getString(StringIds.pref_wear_audio_format), 2);
    }

    public void setWearAudioFormat(int format) {
        preferences.edit().putInt(context.getString(StringIds.pref_wear_audio_format), format).commit();
    }

    /**
     * Mirrors getBitrate with the "wear_current_bitrate" prefix: values outside 0..100 are reset
     * to 0 and persisted, and an absent key returns 0 without being written.
     */
    public int getWearBitrate(int audioFormat) {
        String sufix = context.getResources().getStringArray(ArrayIds.audio_encoder_sufix)[audioFormat];
        int bitrate = preferences.getInt("wear_current_bitrate" + sufix, 0);
        if (bitrate <= -1 || bitrate > 100) {
            setWearBitrate(audioFormat, 0);
            bitrate = 0;
        }
        return bitrate;
    }

    public void setWearBitrate(int audioFormat, int bitrate) {
        preferences.edit().putInt("wear_current_bitrate" + context.getResources().getStringArray(ArrayIds.audio_encoder_sufix)[audioFormat], bitrate).commit();
    }

    public int getWearAutoStopAfter() {
        return preferences.getInt(context.getString(StringIds.pref_wear_auto_stop_after), 0);
    }

    public int getWearHowCallRecord() {
        return preferences.getInt(context.getString(StringIds.pref_wear_how_call_record), 0);
    }

    public boolean isWearEchoSuppression() {
        return preferences.getBoolean("pref_wear_echo_suppression", false);
    }

    public void setWearEchoSuppression(boolean enabled) {
        preferences.edit().putBoolean("pref_wear_echo_suppression", enabled).commit();
    }

    public boolean isWearNoiseSuppression() {
        return preferences.getBoolean("pref_wear_noize_suppression", false);
    }

    public void setWearNoiseSuppression(boolean enabled) {
        preferences.edit().putBoolean("pref_wear_noize_suppression", enabled).commit();
    }

    public boolean isWearSkipQuiet() {
        return preferences.getBoolean("pref_wear_skip_quiet", false);
    }

    public void setWearSkipQuiet(boolean enabled) {
        preferences.edit().putBoolean("pref_wear_skip_quiet", enabled).commit();
    }

    public boolean isWearChangeIconToLeft() {
        return preferences.getBoolean(context.getString(StringIds.pref_wear_change_icon_to_left), false);
    }

    public boolean isWearAutoStartAfterRecord() {
        return preferences.getBoolean(context.getString(StringIds.pref_wear_auto_start_after_record), false);
    }

    public boolean isWearAlwaysInNotificationBar() {
        return preferences.getBoolean(context.getString(StringIds.pref_wear_always_in_notification_bar), true);
    }

    /**
     * Tests only whether the key for the currently selected wear audio format exists, not its
     * value. Because getWearBitrate writes only when a stored value is out of range, reading the
     * rate does not create the key. prepare uses this check to decide whether to rebuild the
     * recording preferences.
     */
    public boolean hasWearBitrate() {
        return preferences.contains("wear_current_bitrate" + context.getResources().getStringArray(ArrayIds.audio_encoder_sufix)[getWearAudioFormat()]);
    }
}
