/*
 * Gson maps the string codes in a commercial widget's info type to these constants.
 */
package com.alletia.cyriren.appwidget.commercial;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@Keep
public enum PCWidgetInfoType {
    /**
     * Gson reads and writes the SerializedName string, not the constant name, so the JSON value
     * "1" becomes PCRPType.
     */
    @SerializedName("0")
    PCActivityType,
    @SerializedName("1")
    PCRPType,
    @SerializedName("2")
    PCCollectionType;

    private static final EnumEntries<PCWidgetInfoType> entries;

    public static EnumEntries<PCWidgetInfoType> getEntries() {
        return entries;
    }

    static {
        entries = EnumEntriesKt.enumEntries(values());
    }
}
