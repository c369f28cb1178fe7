/*
 * A null path counts as missing instead of throwing.
 */
package com.tencent.vmp.utils;

import java.io.File;

public class FileUtil {
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }
}
