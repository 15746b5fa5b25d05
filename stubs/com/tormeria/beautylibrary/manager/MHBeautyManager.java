// Stand-in for the beauty renderer's manager, not a renderer: it logs what the plug-in sends and
// hands frames back unchanged.
package com.tormeria.beautylibrary.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.Arrays;

public class MHBeautyManager {
    private static final String TAG = "MHBeautyManager";

    public static class Frame {
        public byte[] data;
        public int textureId;
    }

    public MHBeautyManager(Context context, boolean useTexture) {
    }

    public void setBrightness(int level) {
        Log.d(TAG, "setBrightness " + level);
    }

    public void setSkinSmooth(int level) {
        Log.d(TAG, "setSkinSmooth " + level);
    }

    public void setSkinWhiting(int level) {
        Log.d(TAG, "setSkinWhiting " + level);
    }

    public void setSkinTenderness(int level) {
        Log.d(TAG, "setSkinTenderness " + level);
    }

    public void setFilter(Bitmap bitmap) {
        Log.d(TAG, "setFilter " + (bitmap == null ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight()));
    }

    public void setFilterIntensity(int intensity) {
        Log.d(TAG, "setFilterIntensity " + intensity);
    }

    public Frame processPixels(int format, int mode, byte[] data, int width, int height) {
        Log.d(TAG, "processPixels format=" + format + " mode=" + mode + " " + width + "x" + height);
        Frame frame = new Frame();
        frame.data = Arrays.copyOf(data, data.length);
        return frame;
    }

    /**
     * Ignores the matrix and returns the input texture, unlike the real renderer, which outputs a
     * processed one.
     */
    public Frame render(int format, int textureId, int width, int height, float[] matrix) {
        Log.d(TAG, "render format=" + format + " texture=" + textureId + " " + width + "x" + height);
        Frame frame = new Frame();
        frame.textureId = textureId;
        return frame;
    }

    public void destroy() {
        Log.d(TAG, "destroy");
    }
}
