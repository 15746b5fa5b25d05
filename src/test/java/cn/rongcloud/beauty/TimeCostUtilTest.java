/*
 * Checks TimeCostUtil's averaging window. A cost stamped five seconds ago is left out, so the
 * report is (10 + 20) / 2 = 15. After cancel, a new start reports 0 because the stored costs are
 * gone.
 */
package cn.rongcloud.beauty;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimeCostUtilTest {
    @Test
    public void averagesTheLastThreeSecondsAndCancelEmptiesIt() throws InterruptedException {
        TimeCostUtil util = new TimeCostUtil();
        long now = System.currentTimeMillis();
        util.putCost(now - 5000, 100);
        util.putCost(now, 10);
        util.putCost(now, 20);
        BlockingQueue<Integer> reports = new LinkedBlockingQueue<>();
        util.start(reports::add);
        // poll waits up to two seconds for the first report and returns null if none arrives.
        assertEquals(Integer.valueOf(15), reports.poll(2, TimeUnit.SECONDS));

        util.cancel();
        reports.clear();
        util.start(reports::add);
        assertEquals(Integer.valueOf(0), reports.poll(2, TimeUnit.SECONDS));
        util.cancel();
    }
}
