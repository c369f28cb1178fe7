/*
 * Maps each data key between its int id and its string name and carries a block flag for each key;
 * lookups by either form fall back to UNKNOWN.
 */
package com.belmeno.mgpa.vendor;

/**
 * Keys of the data exchanged with the vendor service. Blocked keys are kept by the SDK and not
 * handed on to the app.
 */
public enum VendorKey {
    UNKNOWN(-1, "Unknown", true),
    UNIQUE_ID(1, "UniqueId", true),
    STRATEGY_SUPPORT(2, "SupportStrategy", true),
    SCENE_SUPPORT(3, "SupportScene", true),
    FrameInterpolation(4, "FrameInterpolation", false),
    SuperResolution(5, "SuperResolution", false);

    private final int key;
    private final String keyStr;
    private final boolean block;

    VendorKey(int key, String keyStr, boolean block) {
        this.key = key;
        this.keyStr = keyStr;
        this.block = block;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return keyStr;
    }

    public boolean block() {
        return block;
    }

    public static VendorKey getVendorKey(String keyStr) {
        for (VendorKey k : values()) {
            // keyStr is never null, so a null argument matches nothing and yields UNKNOWN.
            if (k.keyStr.equals(keyStr)) {
                return k;
            }
        }
        return UNKNOWN;
    }

    public static VendorKey getVendorKey(int key) {
        for (VendorKey k : values()) {
            // An unlisted id such as 0 or 99 also yields UNKNOWN, whose own id is -1.
            if (k.key == key) {
                return k;
            }
        }
        return UNKNOWN;
    }
}
