// Stand-in for the RTC SDK that hosts the beauty plug-in: one video frame, as pixels or a texture.
package cn.rongcloud.rtc.base;

public class RCRTCVideoFrame {
    public enum Type {
        RGB
    }

    private byte[] data;
    private int textureId;
    private final int width;
    private final int height;
    private final float[] transformMatrix;
    private Type textureType;

    public RCRTCVideoFrame(byte[] data, int textureId, int width, int height, float[] transformMatrix) {
        this.data = data;
        this.textureId = textureId;
        this.width = width;
        this.height = height;
        this.transformMatrix = transformMatrix;
    }

    public byte[] getData() {
        return this.data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getTextureId() {
        return this.textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public float[] getTransformMatrix() {
        return this.transformMatrix;
    }

    public Type getTextureType() {
        return this.textureType;
    }

    public void setTextureType(Type textureType) {
        this.textureType = textureType;
    }
}
