// Stand-in for the push SDK's task runner: runs the work on a background thread.
package cn.jpush.android.l;

import android.content.Context;

public class a {
    public static void b(Context context, String tag, Runnable work) {
        new Thread(work, tag).start();
    }
}
