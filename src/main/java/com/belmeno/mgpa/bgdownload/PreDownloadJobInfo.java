/*
 * One pre-download job: its packages, each paired with a status that starts as WAITING.
 */
package com.belmeno.mgpa.bgdownload;

import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PreDownloadJobInfo {
    /**
     * Copy-on-write, so iterating never throws ConcurrentModificationException while another
     * thread adds packages.
     */
    public List<PreDownloadPkgInfo> fileTasks = new CopyOnWriteArrayList<>();

    public static class PreDownloadPkgInfo {
        public final PreDownloadPkg pkg;
        /**
         * Volatile, so a status written on one thread is seen by other threads without a lock.
         */
        public volatile PreDownloadPkg.DownloadStatus status = PreDownloadPkg.DownloadStatus.WAITING;

        public PreDownloadPkgInfo(PreDownloadPkg pkg) {
            this.pkg = pkg;
        }
    }
}
