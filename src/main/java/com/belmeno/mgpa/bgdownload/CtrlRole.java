/*
 * Names who controls downloads and turns role text into one of them.
 */
package com.belmeno.mgpa.bgdownload;

/**
 * Who controls the downloads: the game (by commands), the SDK ("tgpa", by app foreground and
 * background), or nobody.
 */
public enum CtrlRole {
    GAME, TGPA, NONE;

    /**
     * Matching ignores case, so "game" gives GAME; null or unknown text gives NONE, never null.
     */
    public static CtrlRole toCtrlRole(String role) {
        for (CtrlRole r : values()) {
            if (r.name().equalsIgnoreCase(role)) {
                return r;
            }
        }
        return NONE;
    }
}
