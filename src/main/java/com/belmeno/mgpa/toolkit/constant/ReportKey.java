/*
 * Report data keys with Int codes; MAP_ID is 24.
 */
package com.belmeno.mgpa.toolkit.constant;

public enum ReportKey {
    MAP_ID(24);

    private final int key;

    ReportKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
