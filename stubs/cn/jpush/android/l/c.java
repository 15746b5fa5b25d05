// Stand-in for the push SDK's reporter: a report becomes one log line.
package cn.jpush.android.l;

import android.content.Context;
import android.util.Log;

public class c {
    public static void a(Context context, String msgId, int code, int extra) {
        Log.i("JReport", "report msgId=" + msgId + " code=" + code + " extra=" + extra);
    }
}
