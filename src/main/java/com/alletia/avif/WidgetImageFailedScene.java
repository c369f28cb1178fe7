/*
 * Defines a fixed set of scene constants, with NOT_SET declared first so its ordinal is 0, and
 * exposes them as a Kotlin EnumEntries list.
 */
package com.alletia.avif;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@Keep
public enum WidgetImageFailedScene {
    NOT_SET,

    PK_AVATAR,
    PK_GIFT,
    PK_BG,

    FRIEND_BG,
    FRIEND_BADGE,
    FRIEND_RECALL,
    FRIEND_LIST_AVATAR,

    BATTLE_BG,
    BATTLE_LIST,

    COMMERCIAL_BG,
    COMMERCIAL_ICON,
    COMMERCIAL_LIST;

    /**
     * Built once from values() in declaration order, so getEntries returns the same shared list on
     * every call.
     */
    private static final EnumEntries<WidgetImageFailedScene> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<WidgetImageFailedScene> getEntries() {
        return $ENTRIES;
    }
}
