package com.tormeria.beautylibrary.opengl.gpuimage;

/**
 * A filter that draws from an input framebuffer; the size and input come before each draw.
 */
public interface GlFilter {
    /**
     * Called before setInputFramebuffer; the test shows each target gets both before any target
     * draws.
     */
    void onSizeChanged(int width, int height);

    void setInputFramebuffer(FrameBuffer frameBuffer);

    void draw();
}
