package cn.rongcloud.beauty;

/**
 * Colour filters; each but NONE has its lookup image in res/mipmap.
 */
public enum RCRTCBeautyFilter {
    /**
     * Selecting NONE clears the image: the manager gets setFilter null.
     */
    NONE,
    FRESH,
    ESTHETIC,
    ROMANTIC
}
