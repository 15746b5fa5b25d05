/*
 * Allocates one RGBA texture and one framebuffer with that texture as its colour attachment, so
 * draws made after bind land in the texture. The texture id in textures[0] can then be sampled by
 * another filter. Every call here needs a current GL context, and destroy frees both objects.
 */
package com.tormeria.beautylibrary.opengl.gpuimage;

import android.opengl.GLES20;

/**
 * An RGBA texture of the given size attached to its own framebuffer.
 */
public class FrameBuffer {
    public final int width;
    public final int height;
    /**
     * Public so readers can sample the rendered result. It holds 0 only until the constructor's
     * glGenTextures fills it.
     */
    public final int[] textures = {0};
    private final int[] framebuffers = {0};

    public FrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // Null pixel data reserves width x height x 4 bytes of storage without uploading anything.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // LINEAR replaces the default minifying filter, which expects mipmaps; without this the
        // texture would be incomplete, because no mipmaps are ever generated.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // ES 2.0 needs clamp-to-edge for textures whose sizes are not powers of two, such as
        // camera frames.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textures[0], 0);
        // Both bindings are reset to 0 so later GL calls cannot change this texture or framebuffer
        // by accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        // The viewport is set with the bind so a full-screen quad covers exactly this texture's
        // pixels and not the previous target's size.
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * The context that created these objects must still be current, or the deletes do nothing.
     */
    public void destroy() {
        GLES20.glDeleteFramebuffers(1, framebuffers, 0);
        GLES20.glDeleteTextures(1, textures, 0);
    }
}
