/*
 * Groups three widget type enums. Each one builds a Kotlin EnumEntries list from values() in a
 * static initializer, and WidgetInternalType and WidgetType expose that list through getEntries().
 */
package com.alletia.cyriren.appwidget;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public final class WidgetCommonType {
    public WidgetCommonType() {
    }

    public enum DartAppWidgetType {
        ONLINE_FRIEND,
        PK,
        PK_HOMESTEAD,
        BATTLE_RECORD,
        COMMERCIAL;

        private static final EnumEntries<DartAppWidgetType> entries;

        static {
            entries = EnumEntriesKt.enumEntries(values());
        }
    }

    public enum WidgetInternalType {
        /**
         * The trailing numbers are the ordinals. Inserting or reordering constants shifts them,
         * which changes any value stored or compared by ordinal.
         */
        TYPE_PK,                // 0
        TYPE_FRIEND_2x2,        // 1
        TYPE_FRIEND_4x2,        // 2
        TYPE_BATTLE_RECORD,     // 3
        TYPE_COMMERCIAL,        // 4
        TYPE_FRIEND_LEISURE,    // 5
        TYPE_FRIEND_WOW;        // 6

        private static final EnumEntries<WidgetInternalType> entries;

        public static EnumEntries<WidgetInternalType> getEntries() {
            return entries;
        }

        static {
            entries = EnumEntriesKt.enumEntries(values());
        }
    }

    @Keep
    public enum WidgetType {
        TYPE_FRIEND,
        TYPE_PK,
        PK_HOMESTEAD_PLACEHOLDER,
        TYPE_BATTLE_RECORD,
        TYPE_COMMERCIAL;

        private static final EnumEntries<WidgetType> entries;

        public static EnumEntries<WidgetType> getEntries() {
            return entries;
        }

        static {
            entries = EnumEntriesKt.enumEntries(values());
        }
    }
}
