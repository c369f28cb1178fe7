/*
 * Immutable run settings for the pre-download manager, fixed when it is built. The public fields
 * are final, so changing a setting means creating a new instance.
 */
package com.belmeno.mgpa.bgdownload;

/**
 * How the manager runs: whether it fetches its task list from the cloud, where packages go, the
 * task list URL ("" for the SDK server's), and whether progress is reported.
 */
public class PreDownloadConfig {
    public final boolean requestFromCloud;
    public final String downloadDir;
    public final String taskUrl;
    public final boolean reportProgress;

    public PreDownloadConfig(boolean requestFromCloud, String downloadDir, long maxSpeed, String taskUrl,
                             CtrlRole ctrlRole, boolean reportProgress) {
        this.requestFromCloud = requestFromCloud;
        this.downloadDir = downloadDir;
        this.taskUrl = taskUrl;
        this.reportProgress = reportProgress;
    }
}
