/*
 * Wraps one message entity with a context and a handler and reacts to its status changes. Statuses
 * 0 and 3 are posted to the handler, status 2 passes the entity and this task to a singleton in
 * cn.jpush.android.au, and b() runs the receive-time calls before handing a new f built from the
 * same context, entity and task to cn.jpush.android.l.a.b.
 */
package cn.jpush.android.ap;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.au.e;
import cn.jpush.android.au.f;
import cn.jpush.android.r.b;
import cn.jpush.android.x.c;

public class a extends cn.jpush.android.av.a {
    private Context context;
    private c entity;
    private Handler handler;

    public a(Context context, c entity, Handler handler) {
        this.context = context;
        this.entity = entity;
        this.handler = handler;
    }

    /**
     * With no handler the update is dropped; otherwise the message carries the status in what,
     * entity.h in arg1 and the entity itself in obj, so a receiver can switch on status alone.
     */
    private void notifyUpdate(c entity, int status) {
        if (this.handler == null) {
            b.f("JInAppAdTask", "notifyUpdate handler is null");
            return;
        }
        Message message = this.handler.obtainMessage();
        message.what = status;
        message.arg1 = entity.h;
        message.obj = entity;
        this.handler.sendMessage(message);
    }

    public c a() {
        return this.entity;
    }

    @Override
    public void a(Context context, c entity, int status) {
        if (entity == null) {
            b.f("JInAppAdTask", "onInAppStatusChanged entity is null");
            return;
        }
        try {
            b.b("JInAppAdTask", "[onInAppStatusChanged], style: " + entity.h + ", status: " + status + ", msgId: " + entity.a_4);
            if (status == 0) {
                notifyUpdate(entity, status);
                return;
            }
            // Status 2 goes to the singleton instead of the handler; 1 and any other value end
            // here with nothing done.
            if (status != 2) {
                if (status != 3) {
                    return;
                }
                notifyUpdate(entity, status);
            } else {
                cn.jpush.android.au.a.a().a(context, entity, this);
            }
        } catch (Throwable t) {
            b.f("JInAppAdTask", "handle inapp status change failed, " + t.getMessage());
        }
    }

    public void b() {
        cn.jpush.android.l.c.a(this.context, this.entity.a_4, 1446, 0);
        if (!TextUtils.isEmpty(this.entity.ac) && e.a(this.entity.ac)) {
            b.b("JInAppAdTask", "inapp message receive, call cmd3, posId: " + this.entity.ad + ", posGap: " + this.entity.aj + ", curPageName: " + this.entity.ac);
            cn.jpush.android.v.e.a().a(this.context, this.entity.ad, this.entity.aj, 0L);
        }
        if (cn.jpush.android.u.a.c().isAllowRunningProcess() == null) {
            cn.jpush.android.u.a.c().setAllowRunningProcess(true);
            cn.jpush.android.o.b.b(this.context, true);
        }
        cn.jpush.android.l.a.b(this.context, "JInAppAdTask", new f(this.context, this.entity, this));
    }
}
