/*
 * Defines the two widget styles, which Gson writes and reads in JSON as the strings "0" and "1".
 */
package com.alletia.cyriren.appwidget.friend;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public enum WidgetStyle {
    /**
     * Gson uses these string codes in place of the constant names, so renaming a constant does not
     * change its JSON form.
     */
    @SerializedName("0")
    WIDGET_STYLE_DEFAULT,
    @SerializedName("1")
    WIDGET_STYLE_BG_WITH_BTN;


    /**
     * Built once from values() in declaration order, so getEntries always returns the same list.
     */
    private static final kotlin.enums.EnumEntries<WidgetStyle> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<WidgetStyle> getEntries() {
        return $ENTRIES;
    }
}
