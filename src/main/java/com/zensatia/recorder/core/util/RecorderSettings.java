/*
 * Keeps each watch-recorder setting under its own key in one private SharedPreferences file, with
 * a getter that holds the default and a setter that stores the value. getInstance keeps a single
 * instance bound to the application context and replaces it when a different context is given.
 * Setters use apply, so the disk write is asynchronous while later getters see the new value at
 * once. Per-format values, such as the sample-rate index, use keys built from the format number.
 */
package com.zensatia.recorder.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The watch recorder's settings, in the "wear_recorder_settings" preferences. The defaults are the
 * phone's defaults for the watch: WAV, mono, 16-bit, the lowest rate, gain 1, streaming to the
 * phone while recording (sync behaviour 2).
 */
public class RecorderSettings {
    /**
     * Shared by all callers; read and replaced only inside the synchronized getInstance.
     */
    private static RecorderSettings instance;
    /**
     * Kept so getInstance can tell whether a call came with a different context.
     */
    private final Context context;
    private final SharedPreferences preferences;

    private RecorderSettings(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("wear_recorder_settings", Context.MODE_PRIVATE);
    }

    /** One instance per application. */
    public static synchronized RecorderSettings getInstance(Context context) {
        // When getApplicationContext returns null, the given context is used instead.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new instance for another context still opens the same file by name, so it reads the
        // same values.
        if (instance == null || instance.context != app) {
            instance = new RecorderSettings(app);
        }
        return instance;
    }

    /** 0 HE-AAC, 1 LC-AAC, 2 WAV. */
    public int getAudioFormat() {
        return preferences.getInt("audio_format", 2);
    }

    public void setAudioFormat(int format) {
        preferences.edit().putInt("audio_format", format).apply();
    }

    public boolean isStereo() {
        return preferences.getBoolean("stereo", false);
    }

    public void setStereo(boolean stereo) {
        preferences.edit().putBoolean("stereo", stereo).apply();
    }

    public boolean is16Bit() {
        return preferences.getBoolean("16_bit", true);
    }

    public void set16Bit(boolean is16Bit) {
        preferences.edit().putBoolean("16_bit", is16Bit).apply();
    }

    /** The sample rate index (column of AppConstants.SAMPLE_RATE_TABLE) kept for a format. */
    public int getSampleRateIndex(int format) {
        // The key is "sample_rate_" plus the format, e.g. "sample_rate_2" for WAV; a format never
        // set gives index 0.
        return preferences.getInt("sample_rate_" + format, 0);
    }

    public void setSampleRateIndex(int format, int rateIndex) {
        preferences.edit().putInt("sample_rate_" + format, rateIndex).apply();
    }

    public float getGain() {
        return preferences.getFloat("gain", 1.0f);
    }

    public void setGain(float gain) {
        preferences.edit().putFloat("gain", gain).apply();
    }

    public boolean isNoiseSuppressionEnabled() {
        return preferences.getBoolean("noise_suppression", false);
    }

    public void setNoiseSuppressionEnabled(boolean enabled) {
        preferences.edit().putBoolean("noise_suppression", enabled).apply();
    }

    public boolean isEchoSuppressionEnabled() {
        return preferences.getBoolean("echo_suppression", false);
    }

    public void setEchoSuppressionEnabled(boolean enabled) {
        preferences.edit().putBoolean("echo_suppression", enabled).apply();
    }

    /** Index into R.array.auto_stop_after_values; 0 never stops. */
    public int getTimeToStop() {
        // 0 until an option has been chosen, which means no automatic stop.
        return preferences.getInt("time_to_stop", 0);
    }

    public void setTimeToStop(int option) {
        preferences.edit().putInt("time_to_stop", option).apply();
    }

    public boolean isSkipQuiet() {
        return preferences.getBoolean("skip_quiet", false);
    }

    public void setSkipQuiet(boolean skipQuiet) {
        preferences.edit().putBoolean("skip_quiet", skipQuiet).apply();
    }

    public boolean isAlwaysInNotificationBar() {
        return preferences.getBoolean("always_in_notification_bar", true);
    }

    public void setAlwaysInNotificationBar(boolean enabled) {
        preferences.edit().putBoolean("always_in_notification_bar", enabled).apply();
    }

    public boolean isIconToLeft() {
        return preferences.getBoolean("icon_to_left", false);
    }

    public void setIconToLeft(boolean enabled) {
        preferences.edit().putBoolean("icon_to_left", enabled).apply();
    }

    public boolean isAutoStartAfterRecord() {
        return preferences.getBoolean("auto_start_after_record", false);
    }

    public void setAutoStartAfterRecord(boolean enabled) {
        preferences.edit().putBoolean("auto_start_after_record", enabled).apply();
    }

    /** 0 sync the finished recording, 1 keep it on the watch, 2 stream it while recording. */
    public int getSyncBehavior() {
        // 2 until set, so a new install streams to the phone while recording.
        return preferences.getInt("sync_behavior", 2);
    }

    public void setSyncBehavior(int behavior) {
        preferences.edit().putInt("sync_behavior", behavior).apply();
    }

    public int getNameTemplate() {
        return preferences.getInt("name_template", 0);
    }

    public void setNameTemplate(int template) {
        preferences.edit().putInt("name_template", template).apply();
    }

    public String getLanguage() {
        // Null until a language is stored.
        return preferences.getString("language", null);
    }

    public void setLanguage(String language) {
        preferences.edit().putString("language", language).apply();
    }

    /** Whether CodecUtils.initialize has stored the formats this device can encode. */
    public boolean isCodecsInitialized() {
        // True once any value is stored under "codecs", including one written through setCodecs
        // directly.
        return preferences.contains("codecs");
    }

    /** The format indices this device can encode, comma-joined ("1,2"). */
    public String getCodecs() {
        // The "2" default lets CodecUtils.getFormats return WAV alone before initialize has run.
        return preferences.getString("codecs", "2");
    }

    public void setCodecs(String codecs) {
        preferences.edit().putString("codecs", codecs).apply();
    }
}
