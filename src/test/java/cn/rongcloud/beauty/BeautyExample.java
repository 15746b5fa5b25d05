/*
 * Runs the beauty engine as a host would. It creates the engine and calls init with the
 * application context, sets a beauty option, the ROMANTIC filter and intensity 80, then between
 * start and stop passes one NV21, one RGBA and one texture frame through processFrame. For each
 * frame it prints whether the data array was replaced and the texture fields afterwards. Each
 * call's time goes to TimeCostUtil, whose first report is printed as the average; reset and unInit
 * end the run.
 */
package cn.rongcloud.beauty;

import cn.rongcloud.rtc.api.stream.RCRTCVideoFrameType;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.plugin.FaceBeautifierPlugin;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the RTC host's part: loads the plug-in, sets it up and feeds it one frame of each kind.
 * Run with: mvn -q test -Dtest=BeautyExample
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyExample {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        RCRTCBeautyEngine engine = RCRTCBeautyEngineImpl.create();
        engine.init(RuntimeEnvironment.getApplication());
        engine.setBeautyOption(true, new RCRTCBeautyOption(3, 6, 2, 7));
        engine.setBeautyFilter(RCRTCBeautyFilter.ROMANTIC);
        engine.setFilterIntensity(80);

        // This cast succeeds only if the engine object also implements the plug-in interface;
        // otherwise it throws ClassCastException.
        FaceBeautifierPlugin plugin = (FaceBeautifierPlugin) engine;
        TimeCostUtil timeCost = new TimeCostUtil();
        // A 4x4 NV21 frame needs 16 luma bytes plus 8 chroma bytes, 24 in all; RGBA needs 4 bytes
        // per pixel, 64. The texture frame carries no data, only texture id 11 and a 16-float
        // matrix.
        RCRTCVideoFrame[] frames = {
                new RCRTCVideoFrame(new byte[4 * 4 * 3 / 2], 0, 4, 4, null),
                new RCRTCVideoFrame(new byte[4 * 4 * 4], 0, 4, 4, null),
                new RCRTCVideoFrame(null, 11, 4, 4, new float[16])};
        RCRTCVideoFrameType[] types = {RCRTCVideoFrameType.NV21, RCRTCVideoFrameType.RGBA, RCRTCVideoFrameType.TEXTURE2D};
        plugin.start();
        for (int i = 0; i < frames.length; i++) {
            // The original reference is kept so the print can tell a replaced array by identity,
            // not by content.
            byte[] sent = frames[i].getData();
            long start = System.nanoTime();
            plugin.processFrame(frames[i], types[i], 0);
            // The nanosecond difference divided by 1000 gives microseconds. The wall-clock
            // millisecond stamp places the cost in the recent window that TimeCostUtil averages.
            timeCost.putCost(System.currentTimeMillis(), (System.nanoTime() - start) / 1000);
            System.out.println(types[i] + " frame back: data " + (sent == null ? "none" : "replaced " + (frames[i].getData() != sent))
                    + ", texture " + frames[i].getTextureId() + ", texture type " + frames[i].getTextureType());
        }
        plugin.stop();

        BlockingQueue<Integer> reports = new LinkedBlockingQueue<>();
        // take blocks until the first report arrives, so the print below waits for it.
        timeCost.start(reports::add);
        System.out.println("average cost: " + reports.take() + " us");
        timeCost.cancel();

        engine.reset();
        engine.unInit();
        System.out.println("after reset: filter " + engine.getCurrentFilter() + ", " + engine.getCurrentBeautyOption());
    }
}
