/*
 * Helpers for drawing a full-screen quad: the quad's vertex array, a direct-buffer wrapper that
 * hands float arrays to GL, and texture coordinates for each rotation, listed in the same corner
 * order as the quad. needsSizeSwap tells a caller when a rotation turns the image on its side, so
 * that output width and height must trade places.
 */
package com.tormeria.beautylibrary.opengl.gpuimage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlUtil {
    /**
     * Full-screen quad as a triangle strip: bottom left, bottom right, top left, top right.
     */
    public static final float[] squareVertices = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f};

    public enum Rotation {
        kMHGPUImageNoRotation,
        kMHGPUImageRotateLeft,
        kMHGPUImageRotateRight,
        kMHGPUImageRotate180
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Four bytes per float. The buffer is direct and in native byte order because GL reads
        // this memory outside the Java heap, in the platform's byte order.
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put advances the position to the end, so it is rewound to 0 or GL would read past the
        // data.
        buffer.put(coords).position(0);
        return buffer;
    }

    /**
     * Texture coordinates for squareVertices' corners; a new array each call, as callers edit it.
     */
    public static float[] getTextureCoords(Rotation rotation) {
        // Each pair is the texture point sampled at the matching squareVertices corner. For
        // RotateLeft, the bottom-left vertex samples (0,1) and the bottom-right vertex samples
        // (0,0), which turns the image a quarter turn.
        switch (rotation) {
            case kMHGPUImageRotateLeft:
                return new float[]{0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f};
            case kMHGPUImageRotateRight:
                return new float[]{1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f};
            case kMHGPUImageRotate180:
                return new float[]{1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};
            default:
                // Covers kMHGPUImageNoRotation: an identity mapping, so each corner samples the
                // same corner of the texture.
                return new float[]{0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
        }
    }

    public static boolean needsSizeSwap(Rotation rotation) {
        // A 6x2 frame turned left or right comes out 2x6; a 180-degree turn or no rotation keeps
        // 6x2.
        return rotation == Rotation.kMHGPUImageRotateLeft || rotation == Rotation.kMHGPUImageRotateRight;
    }
}
