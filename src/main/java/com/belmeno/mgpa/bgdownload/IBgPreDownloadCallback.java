/*
 * Callbacks through which the background pre-download reports overall progress, each finished
 * package and the task summary to its host.
 */
package com.belmeno.mgpa.bgdownload;

import java.util.HashMap;

public interface IBgPreDownloadCallback {
    /**
     * The task summary (as queryTask gives it) after a package ends.
     */
    void notifyCurrentBgDownloadInfo(String info);

    /**
     * 0..100 while downloading; -1 when stopped or failed.
     */
    void onTotalProgressChange(int progress);

    /**
     * One event per finished package.
     */
    void reportInGamePreDownload(HashMap<String, String> eventInfo);
}
