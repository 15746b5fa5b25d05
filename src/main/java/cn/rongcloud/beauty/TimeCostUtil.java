/*
 * Keeps a queue of timestamped cost samples with a running sum and, once started, reports each
 * second the average cost of the samples from the last three seconds to a callback. putCost adds
 * samples, the timer thread computes the average, and cancel stops the timer and empties the
 * queue; all three share the queue and sum under the object lock.
 */
package cn.rongcloud.beauty;

import java.util.Date;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;

public class TimeCostUtil {
    private static final int COST_INTERVAL = 3000;
    private Timer timer;
    private Queue<CostEntry> queue = new LinkedBlockingDeque<>();
    private long sumCost = 0;

    public interface CostTimeEvents {
        void costTime(int cost);
    }

    static class CostEntry {
        long costTime;
        long timestamp;

        public CostEntry(long timestamp, long costTime) {
            this.timestamp = timestamp;
            this.costTime = costTime;
        }
    }

    // Average cost of the entries from the last three seconds; older entries are dropped.
    private synchronized long calAverageCost(long currentTimeStamp) {
        long averageCost = 0;
        // A zero sum returns 0 without dropping anything. Example: samples (1000, 10) and (2500,
        // 20) at time 4200: the first is 3200 old and is dropped, leaving 20 / 1 = 20.
        if (!this.queue.isEmpty() && this.sumCost != 0) {
            if (currentTimeStamp - this.queue.peek().timestamp < COST_INTERVAL) {
                averageCost = this.sumCost / this.queue.size();
            } else {
                this.sumCost -= this.queue.poll().costTime;
                averageCost = calAverageCost(currentTimeStamp);
            }
        }
        return averageCost;
    }

    public synchronized boolean cancel() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.queue.clear();
        this.sumCost = 0L;
        return true;
    }

    public synchronized void putCost(long timeStamp, long costTime) {
        this.queue.offer(new CostEntry(timeStamp, costTime));
        this.sumCost += costTime;
    }

    /**
     * Any earlier timer is cancelled and replaced; the first report runs at once and then every
     * 1000 ms.
     */
    public void start(final CostTimeEvents costTimeEvents) {
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (costTimeEvents != null) {
                    costTimeEvents.costTime((int) calAverageCost(new Date().getTime()));
                }
            }
        }, 0L, 1000L);
    }
}
