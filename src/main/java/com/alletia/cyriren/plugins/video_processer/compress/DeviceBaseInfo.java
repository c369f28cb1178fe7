/*
 * Plain mutable bean holding CPU count, maximum frequency, SDK level, width and height, which Gson
 * maps to and from JSON.
 */
package com.alletia.cyriren.plugins.video_processer.compress;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Kept from shrinking and renaming, so Gson, which reads fields by reflection, still finds them
 * under their declared names.
 */
@Keep
public final class DeviceBaseInfo {
    private int cpuNum;
    private int maxFreq;
    /**
     * This field uses the JSON key sdkInt, while every other field uses its own name.
     */
    @SerializedName("sdkInt")
    private int sdkVer;
    private int width;
    private int height;

    public final int getCpuNum() {
        return cpuNum;
    }

    public final void setCpuNum(int cpuNum) {
        this.cpuNum = cpuNum;
    }

    public final int getMaxFreq() {
        return maxFreq;
    }

    public final void setMaxFreq(int maxFreq) {
        this.maxFreq = maxFreq;
    }

    public final int getSdkVer() {
        return sdkVer;
    }

    public final void setSdkVer(int sdkVer) {
        this.sdkVer = sdkVer;
    }

    public final int getWidth() {
        return width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "DeviceBaseInfo(cpuNum=" + this.cpuNum + ", maxFreq=" + this.maxFreq + ", sdkVer=" + this.sdkVer + ", width=" + this.width + ", height=" + this.height + ")";
    }
}
