// Stand-in for the push SDK's in-app display manager: logs the message it would show.
package cn.jpush.android.au;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.x.c;

public class a {
    private static final a INSTANCE = new a();

    public static a a() {
        return INSTANCE;
    }

    public void a(Context context, c entity, cn.jpush.android.av.a callback) {
        Log.d("JInAppDisplay", "show msgId=" + entity.a_4 + " style=" + entity.h);
    }
}
