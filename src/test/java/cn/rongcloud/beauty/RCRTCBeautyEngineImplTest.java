/*
 * Robolectric tests for RCRTCBeautyEngineImpl that read its behaviour from logs. Each call the
 * engine makes on the beauty manager appears as one line under MHBeautyManager, and each rejected
 * call as a line under ReportUtil. managerCalls drains the log, so each assertion sees only the
 * calls since the previous drain. The tests fix what is kept before init, what init sends, how
 * frames are routed, and what reset and unInit leave behind.
 */
package cn.rongcloud.beauty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.api.stream.RCRTCVideoFrameType;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.plugin.FaceBeautifierPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RCRTCBeautyEngineImplTest {
    private final RCRTCBeautyEngine engine = RCRTCBeautyEngineImpl.create();
    private final FaceBeautifierPlugin plugin = (FaceBeautifierPlugin) engine;

    /**
     * unInit followed by a log clear starts each test with an uninitialised engine and an empty
     * log, whatever the previous test left.
     */
    @Before
    public void startUninitialised() {
        engine.unInit();
        ShadowLog.clear();
    }

    /**
     * It clears the whole log, not just this tag, so a later reported() sees nothing older than
     * this call.
     */
    private static List<String> managerCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MHBeautyManager")) {
            calls.add(item.msg);
        }
        ShadowLog.clear();
        return calls;
    }

    /**
     * A prefix match, so any text after state_flag=false does not matter; unlike managerCalls, it
     * leaves the log in place.
     */
    private static boolean reported(String line) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReportUtil")) {
            if (item.msg.startsWith(line)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets brightness level 5 with the other three levels at zero; the log is then cleared so
     * init's calls and the option's calls do not count in the test.
     */
    private void initWithBeauty(boolean enable) {
        engine.init(RuntimeEnvironment.getApplication());
        engine.setBeautyOption(enable, new RCRTCBeautyOption(0, 0, 0, 5));
        ShadowLog.clear();
    }

    @Test
    public void initSendsDefaultsWithTheKeptIntensity() {
        // Before init the intensity is kept but not sent. The report names this a libError, while
        // the option and filter setters report an appError.
        engine.setFilterIntensity(70);
        assertTrue(reported("libError FACE_BEAUTY_SET_FILTER_INTENSITY state_flag=false"));
        assertEquals(Arrays.asList(), managerCalls());

        engine.init(RuntimeEnvironment.getApplication());

        // init sends the filter first (null for NONE), then the kept intensity 70, then the
        // default levels: brightness 50 and three zero skin levels.
        assertEquals(Arrays.asList("setFilter null", "setFilterIntensity 70", "setBrightness 50",
                "setSkinSmooth 0", "setSkinWhiting 0", "setSkinTenderness 0"), managerCalls());
        assertEquals(RCRTCBeautyFilter.NONE, engine.getCurrentFilter());

        engine.setFilterIntensity(30);
        // After init, each setter goes through as a single manager call.
        assertEquals(Arrays.asList("setFilterIntensity 30"), managerCalls());
        assertEquals(30, engine.getCurrentFilterIntensity());
    }

    @Test
    public void setBeautyOptionIsStoredBeforeInitAndSentAfter() {
        RCRTCBeautyOption option = new RCRTCBeautyOption(1, 2, 3, 4);
        engine.setBeautyOption(true, option);
        // The engine keeps the caller's own object, which is why the reset test can see reset
        // change it.
        assertSame(option, engine.getCurrentBeautyOption());
        assertTrue(reported("appError FACE_BEAUTY_SET_BEAUTY_OPTION state_flag=false"));
        assertEquals(Arrays.asList(), managerCalls());

        engine.init(RuntimeEnvironment.getApplication());
        // Drains init's calls so only the option's calls are compared.
        managerCalls();
        engine.setBeautyOption(true, option);
        // The fourth level, 4, goes out as brightness 40, ten per level, matching init's 50 for
        // the default level 5. The first three levels, 1, 2 and 3, go out as whiting 1, smooth 2
        // and tenderness 3.
        assertEquals(Arrays.asList("setBrightness 40", "setSkinSmooth 2", "setSkinWhiting 1",
                "setSkinTenderness 3"), managerCalls());
    }

    @Test
    public void eachFilterDecodesItsOwnImageAndNoneClearsIt() {
        engine.init(RuntimeEnvironment.getApplication());
        managerCalls();
        engine.setBeautyFilter(RCRTCBeautyFilter.FRESH);
        engine.setBeautyFilter(RCRTCBeautyFilter.ESTHETIC);
        engine.setBeautyFilter(RCRTCBeautyFilter.ROMANTIC);
        engine.setBeautyFilter(RCRTCBeautyFilter.NONE);
        // Each filter's image decodes to a different size, so the size in the log shows which
        // image was loaded; NONE sends null.
        assertEquals(Arrays.asList("setFilter 8x8", "setFilter 12x12", "setFilter 16x16", "setFilter null"),
                managerCalls());
    }

    @Test
    public void processFrameReplacesPixelsAndTextures() {
        initWithBeauty(true);
        byte[] nv21 = {1, 2, 3, 4, 5, 6};
        RCRTCVideoFrame pixels = new RCRTCVideoFrame(nv21, 0, 2, 2, null);
        plugin.processFrame(pixels, RCRTCVideoFrameType.NV21, 0);
        // The frame comes back holding a new array with the same bytes, not the array it was
        // given.
        assertNotSame(nv21, pixels.getData());
        assertArrayEquals(nv21, pixels.getData());

        RCRTCVideoFrame texture = new RCRTCVideoFrame(null, 7, 2, 2, new float[16]);
        plugin.processFrame(texture, RCRTCVideoFrameType.TEXTURE2D, 0);
        // A texture frame keeps its id, 7, and reports an RGB texture type afterwards.
        assertEquals(7, texture.getTextureId());
        assertEquals(RCRTCVideoFrame.Type.RGB, texture.getTextureType());
        // format and mode are checked as the logged codes; NV21 shows format 3 and the texture
        // frame shows format 2.
        assertEquals(Arrays.asList("processPixels format=3 mode=2 2x2", "render format=2 texture=7 2x2"),
                managerCalls());
    }

    @Test
    public void processFrameSkipsUninitialisedOrBeautyOffWithoutFilter() {
        byte[] data = new byte[6];
        RCRTCVideoFrame frame = new RCRTCVideoFrame(data, 0, 2, 2, null);
        // Uninitialised, the frame is ignored. After init with beauty off and no filter it is
        // ignored as well, and the same array stays in place.
        plugin.processFrame(frame, RCRTCVideoFrameType.RGBA, 0);
        initWithBeauty(false);
        plugin.processFrame(frame, RCRTCVideoFrameType.RGBA, 0);
        assertSame(data, frame.getData());
        assertEquals(Arrays.asList(), managerCalls());

        // A filter on its own makes frames go through even with beauty off; an RGBA frame logs
        // format 5.
        engine.setBeautyFilter(RCRTCBeautyFilter.FRESH);
        managerCalls();
        plugin.processFrame(frame, RCRTCVideoFrameType.RGBA, 0);
        assertEquals(Arrays.asList("processPixels format=5 mode=2 2x2"), managerCalls());
    }

    @Test
    public void resetRestoresDefaultsAndUnInitDestroysTheManager() {
        initWithBeauty(true);
        engine.setBeautyFilter(RCRTCBeautyFilter.ROMANTIC);
        RCRTCBeautyOption option = new RCRTCBeautyOption(1, 2, 3, 4);
        engine.setBeautyOption(true, option);

        // reset puts the filter back to NONE and rewrites the stored option object in place: the
        // caller's option now prints the defaults 0, 0, 0, 5.
        engine.reset();
        assertEquals(RCRTCBeautyFilter.NONE, engine.getCurrentFilter());
        assertEquals("RCRTCBeautyOption{whitenessLevel=0, smoothLevel=0, ruddyLevel=0, brightLevel=5}",
                option.toString());
        managerCalls();
        plugin.processFrame(new RCRTCVideoFrame(new byte[6], 0, 2, 2, null), RCRTCVideoFrameType.NV21, 0);
        // With the defaults restored, a frame causes no manager call.
        assertEquals(Arrays.asList(), managerCalls());

        engine.unInit();
        // unInit sends one destroy call. After that a filter is still stored and readable, but it
        // is only reported, not sent.
        assertEquals(Arrays.asList("destroy"), managerCalls());
        engine.setBeautyFilter(RCRTCBeautyFilter.FRESH);
        assertEquals(RCRTCBeautyFilter.FRESH, engine.getCurrentFilter());
        assertTrue(reported("appError FACE_BEAUTY_SET_BEAUTY_FILTER state_flag=false"));
        assertEquals(Arrays.asList(), managerCalls());
    }
}
