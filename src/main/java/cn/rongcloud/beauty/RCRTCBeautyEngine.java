/*
 * Declares the beauty engine's operations: init takes an Android Context and unInit pairs with it,
 * three getters return the current filter, filter intensity and beauty option, three setters
 * return a boolean, and reset takes no arguments. Only the version string is implemented here.
 */
package cn.rongcloud.beauty;

import android.content.Context;

/**
 * The beauty plug-in's public surface; create() in RCRTCBeautyEngineImpl hands out the single
 * engine.
 */
public abstract class RCRTCBeautyEngine {
    private static final String VERSION = "1.0.0";

    /**
     * Static, so the version can be read before any engine exists.
     */
    public static String getVersion() {
        return VERSION;
    }

    public abstract void init(Context context);

    public abstract void unInit();

    public abstract RCRTCBeautyFilter getCurrentFilter();

    public abstract int getCurrentFilterIntensity();

    public abstract RCRTCBeautyOption getCurrentBeautyOption();

    public abstract boolean setBeautyFilter(RCRTCBeautyFilter beautyFilter);

    public abstract boolean setBeautyOption(boolean enable, RCRTCBeautyOption option);

    public abstract boolean setFilterIntensity(int level);

    public abstract void reset();
}
