/*
 * Static helpers that read app package info and guess device traits. The version lookups ask
 * PackageManager for a package and fall back to 0 or an empty string, with a debug log, when it is
 * not installed. isRooted looks for a file named su in a fixed list of system directories, and
 * isRunningOnEmulator runs a chain of Build-field and model checks, returning true at the first
 * one that matches.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.belmeno.tgpatask.transceivertool.report.ReportBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfoUtil {
    // 搜索su文件的目标路径
    private static final String[] suSearchPaths = {
            "/system/bin/",
            "/system/xbin/",
            "/system/sbin/",
            "/sbin/",
            "/vendor/bin/"};

    /**
     * 获取app版本号
     */
    public static int getAPPVersionCode(Context context, String pkgName){
        int versionCode = 0;
        try{
            // Reads the int versionCode field; on NameNotFoundException the 0 set above is
            // returned.
            versionCode = context.getPackageManager().getPackageInfo(pkgName,0).versionCode;
        }catch (PackageManager.NameNotFoundException e){
            LogUtil.d("can not find app: %s , get version code failed.", pkgName);
        }
        return versionCode;
    }

    /**
     * 获取app版本名称
     */
    public static String getAPPVersionName(Context context, String pkgName){
        String versionName = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.d("can not find app: %s , get version name failed.",  pkgName);
        }
        // versionName can also be null for an installed package, so both a missing package and a
        // missing name yield "".
        if (versionName == null) {
            versionName = "";
        }
        return versionName;
    }

    public static boolean isRooted() {
        boolean less  = false;
        for (String path: suSearchPaths) {
            File su = new File(path + "su");
            // Stops at the first directory holding a file named su, e.g. /system/xbin/su ends the
            // loop on the second path.
            if(su.isFile() && su.exists()) {
                less = true;
                break;
            }
        }
        return less;
    }

    public static boolean isRunningOnEmulator() {
        // These substring checks are case-sensitive, so "Generic" would not match "generic".
        if (
                Build.BRAND.contains("generic") ||
                        Build.DEVICE.contains("generic") ||
                        Build.PRODUCT.contains("sdk") ||
                        Build.HARDWARE.contains("goldfish") ||
                        Build.MANUFACTURER.contains("Genymotion") ||
                        Build.PRODUCT.contains("vbox86p") ||
                        Build.DEVICE.contains("vbox86p") ||
                        Build.HARDWARE.contains("vbox86")
        ) {
            return true;
        }
        // Unlike the checks above, this needs Build.HARDWARE, lowercased, to equal a whole entry:
        // "Goldfish" matches, but "goldfish_arm" does not.
        if (contains(
                        new ArrayList<String>(20) {{
                            add("ttvm");
                            add("nox");
                            add("cancro");
                            add("intel");
                            add("vbox");
                            add("vbox86");
                            add("vbox86p");
                            add("android_x86");
                            add("sdk");
                            add("emulator");
                            add("netease");
                            add("android");
                            add("goldfish");
                            add("generic");
                            add("genymotion");
                        }}
                        , Build.HARDWARE)) {
            return true;
        }
        // The model comes from ReportBase and may be null, so it is checked before the substring
        // tests.
        String model = ReportBase.getInstance().getModel();
        if (model != null && (model.contains("sdk") || model.contains("emulator"))) {
            return true;
        }
        if (Build.MANUFACTURER != null
                && (Build.MANUFACTURER.contains("emulator") || Build.MANUFACTURER.contains("netease"))) {
            return true;
        }
        // Last fallback: any board string containing "android" or "goldfish" counts as an
        // emulator.
        return Build.BOARD != null && (Build.BOARD.contains("android") || Build.BOARD.contains("goldfish"));
    }

    // 目标字符串转小写后是否在列表中
    private static boolean contains(List<String> list, final String target) {
        // A null target is treated as absent rather than lowercased.
        if (target != null) {
            return list.contains(target.toLowerCase());
        }
        return false;
    }

}
