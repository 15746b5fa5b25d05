/*
 * Robolectric tests that drive class a with an entity c and watch the results from outside. The
 * handler records each message as what/arg1, and the helper classes write log lines under their
 * own tags, which the tests count or read. Each test idles the main looper before it asserts,
 * because the handler's messages are queued and not delivered inline.
 */
package cn.jpush.android.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.jpush.android.x.c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppAdTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    /**
     * The handler checks each message against entity, a field declared below. This works because
     * handleMessage runs only after the test object is fully built.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            assertSame(entity, msg.obj);
            received.add(msg.what + "/" + msg.arg1);
        }
    };
    private final c entity = new c();

    /**
     * Counts every log entry under the tag, at any level.
     */
    private int logged(String tag) {
        return ShadowLog.getLogsForTag(tag).size();
    }

    @Test
    public void routesStatusesToHandlerOrDisplayManager() {
        // Style 4 is what shows up as arg1 in the recorded "what/arg1" strings.
        entity.h = 4;
        entity.a_4 = "m1";
        a task = new a(context, entity, handler);
        // Of statuses 0, 1, 2, 3 and 5, the test expects only 0 and 3 to reach the handler ("0/4",
        // "3/4") and exactly one to produce a JInAppDisplay line.
        for (int status : new int[]{0, 1, 2, 3, 5}) {
            task.a(context, entity, status);
        }
        // A null entity is expected to give the warning "onInAppStatusChanged entity is null" and
        // nothing else.
        task.a(context, null, 0);
        // A task with no handler is expected to warn "notifyUpdate handler is null" instead of
        // sending status 3 anywhere.
        new a(context, entity, null).a(context, entity, 3);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("0/4", "3/4"), received);
        assertEquals(1, logged("JInAppDisplay"));
        List<String> warnings = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JInAppAdTask")) {
            if (item.type == Log.WARN) {
                warnings.add(item.msg);
            }
        }
        assertEquals(Arrays.asList("onInAppStatusChanged entity is null", "notifyUpdate handler is null"), warnings);
    }

    @Test
    public void receiptRequestsPositionOnlyForALoadablePageAndSetsAnUnsetFlag() {
        entity.a_4 = "m2";
        // A class name that loads in this test, unlike no.such.Page below.
        entity.ac = a.class.getName();
        entity.ad = "p1";
        // The shared config flag starts as null, meaning unset.
        assertNull(cn.jpush.android.u.a.c().isAllowRunningProcess());
        // With a page that loads, one position request is expected, and the unset flag becomes
        // TRUE.
        new a(context, entity, handler).b();
        assertEquals(1, logged("JInAppPosition"));
        assertEquals(Boolean.TRUE, cn.jpush.android.u.a.c().isAllowRunningProcess());

        ShadowLog.clear();
        entity.ac = "no.such.Page";
        // The flag is set to false beforehand so the test can show that it is neither overwritten
        // nor logged under JProcess.
        cn.jpush.android.u.a.c().setAllowRunningProcess(false);
        new a(context, entity, handler).b();
        assertEquals(0, logged("JInAppPosition"));
        assertEquals(0, logged("JProcess"));
        assertEquals(Boolean.FALSE, cn.jpush.android.u.a.c().isAllowRunningProcess());
    }
}
