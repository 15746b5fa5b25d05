// Stand-in for the push SDK's in-app follow-up work: logs the message it follows up.
package cn.jpush.android.au;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.x.c;

public class f implements Runnable {
    private final c entity;

    public f(Context context, c entity, cn.jpush.android.ap.a task) {
        this.entity = entity;
    }

    @Override
    public void run() {
        Log.d("JInAppFollowUp", "follow up msgId=" + entity.a_4);
    }
}
