// Stand-in for the push SDK's process switch: logs the running-process setting.
package cn.jpush.android.o;

import android.content.Context;
import android.util.Log;

public class b {
    public static void b(Context context, boolean allow) {
        Log.d("JProcess", "allow running process " + allow);
    }
}
