// Stand-in for the RTC SDK that hosts the beauty plug-in: its reports, each written as one log line.
package cn.rongcloud.rtc.utils;

import android.util.Log;

public class ReportUtil {
    public enum TAG {
        FACE_BEAUTY_INIT,
        FACE_BEAUTY_UNINIT,
        FACE_BEAUTY_SUPPORT,
        FACE_BEAUTY_SET_BEAUTY_FILTER,
        FACE_BEAUTY_SET_BEAUTY_OPTION,
        FACE_BEAUTY_SET_FILTER_INTENSITY
    }

    public static void appTask(TAG tag, String keys, Object... values) {
        report("appTask", tag, keys, values);
    }

    public static void appRes(TAG tag, String keys, Object... values) {
        report("appRes", tag, keys, values);
    }

    public static void appError(TAG tag, String keys, Object... values) {
        report("appError", tag, keys, values);
    }

    public static void appStatus(TAG tag, String keys, Object... values) {
        report("appStatus", tag, keys, values);
    }

    public static void libStatus(TAG tag, String keys, Object... values) {
        report("libStatus", tag, keys, values);
    }

    public static void libError(TAG tag, String keys, Object... values) {
        report("libError", tag, keys, values);
    }

    // Pairs the '|'-separated keys with the values in order; a key with no value stands alone.
    private static void report(String kind, TAG tag, String keys, Object... values) {
        StringBuilder line = new StringBuilder(kind).append(' ').append(tag.name());
        String[] names = keys.split("\\|");
        for (int i = 0; i < names.length; i++) {
            line.append(' ').append(names[i].trim());
            if (i < values.length) {
                line.append('=').append(values[i]);
            }
        }
        Log.i("ReportUtil", line.toString());
    }
}
