// Stand-in for the push SDK's logger: b is debug and f is warning.
package cn.jpush.android.r;

import android.util.Log;

public class b {
    public static void b(String tag, String message) {
        Log.d(tag, message);
    }

    public static void f(String tag, String message) {
        Log.w(tag, message);
    }
}
