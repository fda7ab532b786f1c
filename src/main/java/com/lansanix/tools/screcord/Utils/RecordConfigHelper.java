/*
 * Reads and writes four int settings in one private preferences file, and reads the display
 * metrics and output folder used for a recording. Writes go through apply(), so a read made right
 * after a set already sees the new value even before it reaches disk. The setters store any int
 * exactly as given.
 */
package com.lansanix.tools.screcord.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.DisplayMetrics;

/**
 * The recording settings kept in the app's SharedPreferences, and the recording's size, density
 * and folder. Quality codes are 1 to 3; the three voice settings are 0 (close), 1 (open) or 2
 * (auto).
 */
public class RecordConfigHelper {
    private static final String PREFERENCES = "record_config";
    private static final String QUALITY = "quality";
    private static final String VOICE_SWITCH = "voice_switch";
    private static final String VOICE_SOURCE = "voice_source";
    private static final String VOICE_WATERMARK = "voice_watermark";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static int getQuality(Context context) {
        // Quality is 1 until it is first set. The three voice settings below are 0 until set.
        return preferences(context).getInt(QUALITY, 1);
    }

    public static void setQuality(Context context, int quality) {
        put(context, QUALITY, quality);
    }

    public static int getVoiceSwitch(Context context) {
        return preferences(context).getInt(VOICE_SWITCH, 0);
    }

    public static void setVoiceSwitch(Context context, int code) {
        put(context, VOICE_SWITCH, code);
    }

    public static int getVoiceSource(Context context) {
        return preferences(context).getInt(VOICE_SOURCE, 0);
    }

    public static void setVoiceSource(Context context, int code) {
        put(context, VOICE_SOURCE, code);
    }

    public static int getVoiceWatermark(Context context) {
        return preferences(context).getInt(VOICE_WATERMARK, 0);
    }

    public static void setVoiceWatermark(Context context, int code) {
        put(context, VOICE_WATERMARK, code);
    }

    /**
     * The metrics are read fresh on every call from the context's resources, so in landscape the
     * width and height come back swapped compared with portrait.
     */
    public static int getWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static int getDpi(Context context) {
        return metrics(context).densityDpi;
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /** The app's external Movies folder, ending in "/". */
    public static String getSaveDirectory(Context context) {
        // Callers append a file name straight onto this string; the recorder's output path is
        // expected to be this folder plus the file name.
        return context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/";
    }
}
