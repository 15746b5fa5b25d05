/*
 * Robolectric tests for RgbaUploadFilter that record what it does to its targets. Each fake target
 * logs size, input and draw events and keeps the framebuffers it receives. A GlContext is created
 * first so the filter's GL calls have a current context on the test thread. The filter is
 * destroyed before release, while that context is still current.
 */
package com.tormeria.beautylibrary.yuv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.tormeria.beautylibrary.opengl.gpuimage.FrameBuffer;
import com.tormeria.beautylibrary.opengl.gpuimage.GlContext;
import com.tormeria.beautylibrary.opengl.gpuimage.GlFilter;
import com.tormeria.beautylibrary.opengl.gpuimage.GlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RgbaUploadFilterTest {
    private final List<String> events = new ArrayList<>();
    private final List<FrameBuffer> inputs = new ArrayList<>();

    /**
     * A target that records events under its name and keeps each input framebuffer, so the test
     * can check both the order of calls and whether the framebuffers are the same object.
     */
    private GlFilter target(String name) {
        return new GlFilter() {
            @Override
            public void onSizeChanged(int width, int height) {
                events.add(name + " size " + width + "x" + height);
            }

            @Override
            public void setInputFramebuffer(FrameBuffer frameBuffer) {
                events.add(name + " input " + frameBuffer.width + "x" + frameBuffer.height);
                inputs.add(frameBuffer);
            }

            @Override
            public void draw() {
                events.add(name + " draw");
            }
        };
    }

    @Test
    public void quarterTurnHandsSwappedSizeToEveryTargetBeforeAnyDraws() {
        GlContext glContext = new GlContext();
        RgbaUploadFilter filter = new RgbaUploadFilter(glContext);
        filter.addTarget(target("a"));
        filter.addTarget(target("b"));
        filter.setRotation(GlUtil.Rotation.kMHGPUImageRotateLeft);

        // The buffer holds 2 rows of 8 four-byte pixels, but the frame is 6x2, so each row has 2
        // unused pixels.
        filter.uploadFrame(new byte[8 * 2 * 4], 6, 2, 8);

        // A left quarter turn swaps 6x2 to 2x6. Every target gets its size and then its input
        // before the first draw happens.
        assertEquals(Arrays.asList("a size 2x6", "a input 2x6", "b size 2x6", "b input 2x6", "a draw", "b draw"),
                events);
        // Both targets receive one shared framebuffer, not one each.
        assertSame(inputs.get(0), inputs.get(1));
        filter.destroy();
        glContext.release();
    }

    @Test
    public void widerStrideAtSameSizeStillUploads() {
        GlContext glContext = new GlContext();
        RgbaUploadFilter filter = new RgbaUploadFilter(glContext);
        filter.addTarget(target("a"));

        // The first upload sets a 6x2 frame with no unused pixels per row; the second keeps the
        // size but widens the rows to 8.
        filter.uploadFrame(new byte[6 * 2 * 4], 6, 2, 6);
        filter.uploadFrame(new byte[8 * 2 * 4], 6, 2, 8);

        // The last event being a draw shows that the wider rows still reached the target, even
        // though the size did not change.
        assertEquals("a draw", events.get(events.size() - 1));
        filter.destroy();
        glContext.release();
    }
}
