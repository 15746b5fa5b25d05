/*
 * Applies face beauty effects to RTC video frames through an MHBeautyManager. A single instance
 * comes from create(); init builds the manager and pushes the stored filter, intensity and option
 * into it, processFrame then rewrites each supported frame, and unInit destroys the manager. The
 * setters always store their value and only forward it to the manager while initFlag is set, and
 * initLock keeps frame processing from running against a manager that init or unInit is replacing.
 */
package cn.rongcloud.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.rongcloud.rtc.api.stream.RCRTCVideoFrameType;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.plugin.FaceBeautifierPlugin;
import cn.rongcloud.rtc.utils.ReportUtil;

import com.tormeria.beautylibrary.MHSDK;
import com.tormeria.beautylibrary.manager.MHBeautyManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class RCRTCBeautyEngineImpl extends RCRTCBeautyEngine implements FaceBeautifierPlugin {
    private static final int BRIGHT_LEVEL = 5;
    private static final int RUDDY_LEVEL = 0;
    private static final int SMOOTH_LEVEL = 0;
    private static final int WHITENESS_LEVEL = 0;
    private Context context;
    /**
     * Written under initLock but read without it by the setters, hence volatile; true only between
     * init and unInit.
     */
    private volatile boolean initFlag = false;
    private MHBeautyManager beautyManager = null;
    private RCRTCBeautyOption currentBeautyOption = new RCRTCBeautyOption(WHITENESS_LEVEL, SMOOTH_LEVEL, RUDDY_LEVEL, BRIGHT_LEVEL);
    private RCRTCBeautyFilter currentFilter = RCRTCBeautyFilter.NONE;
    private int currentFilterIntensity = 50;
    /**
     * Frames are processed while this is true or a filter other than NONE is chosen; only
     * setBeautyOption after init and reset change it.
     */
    private AtomicBoolean enableBeauty = new AtomicBoolean(true);
    /**
     * Remembers whether the previous frame type was supported, so the unsupported-type report is
     * sent once per change to an unsupported type, not for every frame.
     */
    private boolean typeSupport = true;
    private final Object initLock = new Object();

    /**
     * Holder class gives a lazily created single engine shared by every create() call.
     */
    static class InstanceHolder {
        static RCRTCBeautyEngine engine = new RCRTCBeautyEngineImpl();
    }

    public static RCRTCBeautyEngine create() {
        return InstanceHolder.engine;
    }

    /**
     * Maps frame types to the manager's integer type codes; processFrame uses 3 to 5 for pixel
     * buffers and 1 or 2 for textures, and -1 never reaches the manager because unsupported types
     * return earlier.
     */
    private int convertMHType(RCRTCVideoFrameType type) {
        switch (type) {
            case I420:
                return 4;
            case NV21:
                return 3;
            case RGBA:
                return 5;
            case TEXTURE2D:
                return 2;
            case OES:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Returns null without a context, which updateFilter then passes on as no filter.
     */
    private Bitmap getLookupBitmap(int filterResId) {
        if (this.context == null || this.context.getResources() == null) {
            return null;
        }
        return BitmapFactory.decodeResource(this.context.getResources(), filterResId);
    }

    private boolean isSupportType(RCRTCVideoFrameType type) {
        switch (type) {
            case I420:
            case NV21:
            case RGBA:
            case TEXTURE2D:
            case OES:
                return true;
            default:
                return false;
        }
    }

    private void updateBeautyOption() {
        // The bright level is scaled by ten, so the default of 5 becomes 50; the other three
        // levels are passed as they are.
        this.beautyManager.setBrightness(this.currentBeautyOption.getBrightLevel() * 10);
        this.beautyManager.setSkinSmooth(this.currentBeautyOption.getSmoothLevel());
        this.beautyManager.setSkinWhiting(this.currentBeautyOption.getWhitenessLevel());
        this.beautyManager.setSkinTenderness(this.currentBeautyOption.getRuddyLevel());
    }

    private void updateFilter() {
        Bitmap bitmap;
        switch (this.currentFilter) {
            case FRESH:
                bitmap = getLookupBitmap(R.mipmap.filter_qingxin);
                break;
            case ESTHETIC:
                bitmap = getLookupBitmap(R.mipmap.filter_weimei);
                break;
            case ROMANTIC:
                bitmap = getLookupBitmap(R.mipmap.filter_langman);
                break;
            default:
                bitmap = null;
                break;
        }
        this.beautyManager.setFilter(bitmap);
    }

    /**
     * Option and filter go back to defaults while the stored filter intensity is kept; the three
     * are pushed to the manager only after it is built and initFlag is set under initLock.
     */
    @Override
    public void init(Context context) {
        ReportUtil.appTask(ReportUtil.TAG.FACE_BEAUTY_INIT, " sdk version|beauty_sdk", RCRTCBeautyEngine.getVersion(), MHSDK.getSDKVersion());
        this.currentBeautyOption = new RCRTCBeautyOption(WHITENESS_LEVEL, SMOOTH_LEVEL, RUDDY_LEVEL, BRIGHT_LEVEL);
        this.currentFilter = RCRTCBeautyFilter.NONE;
        this.context = context;
        synchronized (this.initLock) {
            this.beautyManager = new MHBeautyManager(context, true);
            this.initFlag = true;
        }
        updateFilter();
        this.beautyManager.setFilterIntensity(this.currentFilterIntensity);
        updateBeautyOption();
        ReportUtil.appRes(ReportUtil.TAG.FACE_BEAUTY_INIT, "", "");
    }

    @Override
    public void processFrame(RCRTCVideoFrame frame, RCRTCVideoFrameType type, int cameraId) {
        boolean supportType = isSupportType(type);
        if (!supportType && this.typeSupport) {
            this.typeSupport = false;
            ReportUtil.libStatus(ReportUtil.TAG.FACE_BEAUTY_SUPPORT, "beauty support| for type", supportType, type.name());
        } else if (supportType) {
            this.typeSupport = true;
        }
        if (!supportType) {
            return;
        }
        // Frames pass through unchanged when beauty is off and no filter is chosen, or when init
        // has not run or unInit has already cleared the manager.
        if (this.enableBeauty.get() || this.currentFilter != RCRTCBeautyFilter.NONE) {
            synchronized (this.initLock) {
                if (!this.initFlag) {
                    return;
                }
                int mhType = convertMHType(type);
                // Pixel formats are processed and the returned buffer replaces the frame data;
                // texture formats are rendered into a texture whose id replaces the frame's, and
                // the frame is then marked RGB.
                if (mhType == 4 || mhType == 3 || mhType == 5) {
                    frame.setData(this.beautyManager.processPixels(mhType, 2, frame.getData(), frame.getWidth(), frame.getHeight()).data);
                } else if (mhType == 2 || mhType == 1) {
                    frame.setTextureId(this.beautyManager.render(mhType, frame.getTextureId(), frame.getWidth(), frame.getHeight(), frame.getTransformMatrix()).textureId);
                    frame.setTextureType(RCRTCVideoFrame.Type.RGB);
                }
            }
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void unInit() {
        ReportUtil.appTask(ReportUtil.TAG.FACE_BEAUTY_UNINIT, "unInit");
        // The manager is destroyed and dropped under initLock so no frame is mid-processing
        // against it, and initFlag is cleared before reset runs.
        synchronized (this.initLock) {
            if (this.beautyManager != null) {
                this.beautyManager.destroy();
                this.beautyManager = null;
            }
            this.initFlag = false;
        }
        reset();
        ReportUtil.appRes(ReportUtil.TAG.FACE_BEAUTY_UNINIT, "unInit");
    }

    @Override
    public RCRTCBeautyFilter getCurrentFilter() {
        return this.currentFilter;
    }

    @Override
    public int getCurrentFilterIntensity() {
        return this.currentFilterIntensity;
    }

    @Override
    public RCRTCBeautyOption getCurrentBeautyOption() {
        return this.currentBeautyOption;
    }

    @Override
    public boolean setBeautyFilter(RCRTCBeautyFilter beautyFilter) {
        ReportUtil.appTask(ReportUtil.TAG.FACE_BEAUTY_SET_BEAUTY_FILTER, "filter", beautyFilter.name());
        // The filter is stored even before init, but init replaces it with NONE, so only a call
        // made after init reaches the manager; true is returned either way.
        this.currentFilter = beautyFilter;
        if (!this.initFlag || this.beautyManager == null) {
            ReportUtil.appError(ReportUtil.TAG.FACE_BEAUTY_SET_BEAUTY_FILTER, "state_flag|beautyManager", this.initFlag, this.beautyManager);
            return true;
        }
        updateFilter();
        ReportUtil.appRes(ReportUtil.TAG.FACE_BEAUTY_SET_BEAUTY_FILTER, "setBeautyFilter", "");
        return true;
    }

    @Override
    public boolean setBeautyOption(boolean enable, RCRTCBeautyOption option) {
        ReportUtil.appTask(ReportUtil.TAG.FACE_BEAUTY_SET_BEAUTY_OPTION, "enable|option", enable, option);
        // The option object is kept by reference, so reset later changes the caller's object too;
        // the enable flag, unlike the option, is dropped when not initialized.
        this.currentBeautyOption = option;
        if (!this.initFlag || this.beautyManager == null) {
            ReportUtil.appError(ReportUtil.TAG.FACE_BEAUTY_SET_BEAUTY_OPTION, "state_flag|beautyManager", this.initFlag, this.beautyManager);
            return true;
        }
        this.enableBeauty.set(enable);
        updateBeautyOption();
        ReportUtil.appRes(ReportUtil.TAG.FACE_BEAUTY_SET_BEAUTY_OPTION, "setBeautyOption", "");
        return true;
    }

    @Override
    public boolean setFilterIntensity(int level) {
        ReportUtil.appStatus(ReportUtil.TAG.FACE_BEAUTY_SET_FILTER_INTENSITY, "level", level);
        // Intensity stored before init is not reset by init and is applied there.
        this.currentFilterIntensity = level;
        if (!this.initFlag || this.beautyManager == null) {
            ReportUtil.libError(ReportUtil.TAG.FACE_BEAUTY_SET_FILTER_INTENSITY, "state_flag|beautyManager", this.initFlag, this.beautyManager);
            return true;
        }
        this.beautyManager.setFilterIntensity(level);
        return true;
    }

    @Override
    public void reset() {
        // Does nothing unless initialized; otherwise restores default levels on the current option
        // object, sets the filter to NONE and disables beauty, but does not push the levels to the
        // manager.
        if (this.initFlag) {
            this.currentBeautyOption.setRuddyLevel(RUDDY_LEVEL);
            this.currentBeautyOption.setBrightLevel(BRIGHT_LEVEL);
            this.currentBeautyOption.setSmoothLevel(SMOOTH_LEVEL);
            this.currentBeautyOption.setWhitenessLevel(WHITENESS_LEVEL);
            this.currentFilter = RCRTCBeautyFilter.NONE;
            this.enableBeauty.set(false);
        }
    }
}
