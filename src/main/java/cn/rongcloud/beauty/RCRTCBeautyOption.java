/*
 * Mutable holder for the four beauty levels that the engine reads and resets in place.
 */
package cn.rongcloud.beauty;

public class RCRTCBeautyOption {
    private int brightLevel;
    private int ruddyLevel;
    private int smoothLevel;
    private int whitenessLevel;

    /**
     * Arguments run whiteness, smooth, ruddy, bright, which differs from the field order, so
     * callers must follow this order; the engine's default passes 0, 0, 0, 5.
     */
    public RCRTCBeautyOption(int whitenessLevel, int smoothLevel, int ruddyLevel, int brightLevel) {
        this.whitenessLevel = whitenessLevel;
        this.smoothLevel = smoothLevel;
        this.ruddyLevel = ruddyLevel;
        this.brightLevel = brightLevel;
    }

    public int getBrightLevel() {
        return this.brightLevel;
    }

    public int getRuddyLevel() {
        return this.ruddyLevel;
    }

    public int getSmoothLevel() {
        return this.smoothLevel;
    }

    public int getWhitenessLevel() {
        return this.whitenessLevel;
    }

    public void setBrightLevel(int brightLevel) {
        this.brightLevel = brightLevel;
    }

    public void setRuddyLevel(int ruddyLevel) {
        this.ruddyLevel = ruddyLevel;
    }

    public void setSmoothLevel(int smoothLevel) {
        this.smoothLevel = smoothLevel;
    }

    public void setWhitenessLevel(int whitenessLevel) {
        this.whitenessLevel = whitenessLevel;
    }

    /**
     * Prints the levels in constructor argument order, for the engine default whitenessLevel=0,
     * smoothLevel=0, ruddyLevel=0, brightLevel=5.
     */
    @Override
    public String toString() {
        return "RCRTCBeautyOption{whitenessLevel=" + this.whitenessLevel + ", smoothLevel=" + this.smoothLevel + ", ruddyLevel=" + this.ruddyLevel + ", brightLevel=" + this.brightLevel + '}';
    }
}
