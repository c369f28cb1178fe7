/*
 * Builds the pre-download path under the app's files directory, using the context that AppUtil
 * hands out.
 */
package com.belmeno.mgpa.toolkit.util;

import java.io.File;

public class SdkUtil {
    /**
     * The default pre-download folder, made on first use: "<files dir>/mgpa/predownload".
     */
    public static String getPreDownloadDir() {
        File dir = new File(AppUtil.getAppContext().getFilesDir(), "mgpa/predownload");
        // mkdirs also creates the missing mgpa parent folder.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
