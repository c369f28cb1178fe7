/*
 * Turns a vendor's strategy code into a constant, with NOT_FOUND for anything unlisted, including
 * null.
 */
package com.belmeno.mgpa.vendor;

/**
 * Strategies a vendor service may support, by the code it lists them under.
 */
public enum VendorStrategy {
    NOT_FOUND(""),
    FPS("1"),
    CPU("2"),
    GPU("3"),
    THREAD("4");

    private final String code;

    VendorStrategy(String code) {
        this.code = code;
    }

    public static VendorStrategy getStrategy(String code) {
        for (VendorStrategy s : values()) {
            // NOT_FOUND is skipped, so it is returned only as the fallback: "2" gives CPU and "7"
            // gives NOT_FOUND.
            if (s != NOT_FOUND && s.code.equals(code)) {
                return s;
            }
        }
        return NOT_FOUND;
    }
}
