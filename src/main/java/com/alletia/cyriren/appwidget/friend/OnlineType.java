/*
 * Gson maps the string codes for a friend's online status to these constants, and getEntries()
 * lists them in declaration order.
 */
package com.alletia.cyriren.appwidget.friend;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@Keep
public enum OnlineType {
    /**
     * Here each code equals the ordinal, from "0" for UNKNOWN to "8" for WIDGET_ONLINE_SVR_CFG.
     * Adding a constant out of order would break that match.
     */
    @SerializedName("0")
    WIDGET_ONLINE_TYPE_UNKNOWN,
    @SerializedName("1")
    WIDGET_ONLINE_TYPE_ONLINE,
    @SerializedName("2")
    WIDGET_ONLINE_TYPE_OFFLINE,
    @SerializedName("3")
    WIDGET_ONLINE_TYPE_GAMING,
    @SerializedName("4")
    WIDGET_ONLINE_TYPE_IDLE,
    @SerializedName("5")
    WIDGET_ONLINE_TYPE_VISIT_HOMESTEAD,
    @SerializedName("6")
    WIDGET_ONLINE_TYPE_BEVISIT_HOMESTEAD,
    @SerializedName("7")
    WIDGET_ONLINE_TYPE_WOW_GAMING,
    @SerializedName("8")
    WIDGET_ONLINE_SVR_CFG;

    private static final EnumEntries<OnlineType> entries;

    public static EnumEntries<OnlineType> getEntries() {
        return entries;
    }

    static {
        entries = EnumEntriesKt.enumEntries(values());
    }
}
