package cn.jpush.android.ap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.x.c;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the push SDK's part: builds an in-app message and its task, receives it, then changes its
 * status. Run with: mvn -q test -Dtest=InAppAdTaskExample
 */
@RunWith(RobolectricTestRunner.class)
public class InAppAdTaskExample {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        c entity = new c();
        entity.h = 1;
        entity.a_4 = "msg-1001";
        // A class that loads here, so the page check passes and b() requests a position.
        entity.ac = "android.app.Activity";
        entity.ad = "pos-7";
        entity.aj = 30;
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("handler got status " + msg.what + ", style " + msg.arg1 + ", msgId " + ((c) msg.obj).a_4);
            }
        };

        a task = new a(context, entity, handler);
        task.b();
        // Only some statuses reach the handler; the others go to the display manager or nowhere,
        // as InAppAdTaskTest checks.
        for (int status : new int[]{0, 2, 3, 7}) {
            task.a(context, entity, status);
        }
        // A null entity is only logged as a warning and never passed on.
        task.a(context, null, 0);
        // Runs the handler messages waiting on the main looper, which the test thread does not run
        // by itself.
        shadowOf(Looper.getMainLooper()).idle();
        // The follow-up runs on its own thread; give it time to log.
        Thread.sleep(200);
    }
}
