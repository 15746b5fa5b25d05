package com.tormeria.beautylibrary.render.gl;

import android.opengl.GLES30;

import java.nio.ByteBuffer;

/**
 * Pixel-pack buffer reads for the YUV filters, over GLES30.
 */
public class OpenGLJni {
    /**
     * Reads into the bound pixel-pack buffer at offset 0.
     */
    public static void glReadPixels(int x, int y, int width, int height, int format, int type) {
        // The last argument is a byte offset into the bound GL_PIXEL_PACK_BUFFER, not a client
        // pointer.
        GLES30.glReadPixels(x, y, width, height, format, type, 0);
    }

    /**
     * Maps the bound pixel-pack buffer for reading and copies out its first size bytes.
     */
    public static byte[] glMapBufferRange(int size) {
        // The mapping is valid only until unmapped, hence the copy into a fresh array.
        ByteBuffer mapped = (ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, size, GLES30.GL_MAP_READ_BIT);
        byte[] bytes = new byte[size];
        mapped.get(bytes);
        return bytes;
    }
}
