// Stand-in for the RTC SDK that hosts the beauty plug-in: the frame types the plug-in handles.
package cn.rongcloud.rtc.api.stream;

public enum RCRTCVideoFrameType {
    I420,
    NV21,
    RGBA,
    TEXTURE2D,
    OES
}
