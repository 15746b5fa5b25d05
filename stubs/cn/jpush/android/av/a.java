// Stand-in for the push SDK's in-app status callback, which the in-app message task extends.
package cn.jpush.android.av;

import android.content.Context;

import cn.jpush.android.x.c;

public abstract class a {
    public abstract void a(Context context, c entity, int status);
}
