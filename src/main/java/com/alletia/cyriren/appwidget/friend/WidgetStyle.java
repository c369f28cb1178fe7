package com.alletia.cyriren.appwidget.friend;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public enum WidgetStyle {
    @SerializedName("0")
    WIDGET_STYLE_DEFAULT,
    @SerializedName("1")
    WIDGET_STYLE_BG_WITH_BTN;


    private static final xb.a_2 $ENTRIES = kotlin.enums.a_2.a(values());

    public static xb.a_2 getEntries() {
        return $ENTRIES;
    }
}
