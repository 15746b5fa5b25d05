// Stand-in for the RTC SDK that hosts the beauty plug-in: the calls the host makes on a beautifier.
package cn.rongcloud.rtc.plugin;

import cn.rongcloud.rtc.api.stream.RCRTCVideoFrameType;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;

public interface FaceBeautifierPlugin {
    void processFrame(RCRTCVideoFrame frame, RCRTCVideoFrameType type, int cameraId);

    void start();

    void stop();
}
