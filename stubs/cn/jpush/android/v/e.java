// Stand-in for the push SDK's in-app ad service: logs the position request.
package cn.jpush.android.v;

import android.content.Context;
import android.util.Log;

public class e {
    private static final e INSTANCE = new e();

    public static e a() {
        return INSTANCE;
    }

    public void a(Context context, String posId, int posGap, long delay) {
        Log.d("JInAppPosition", "request posId=" + posId + " posGap=" + posGap + " delay=" + delay);
    }
}
