package com.belmeno.mgpa.bgdownload;

/**
 * How the manager runs: whether it fetches its task list from the cloud, where packages go, the
 * speed limit (bytes per second, 0 for none), the task list URL ("" for the SDK server's), the
 * controller, and whether progress is reported.
 */
public class PreDownloadConfig {
    public final boolean requestFromCloud;
    public final String downloadDir;
    public final long maxSpeed;
    public final String taskUrl;
    public final CtrlRole ctrlRole;
    public final boolean reportProgress;

    public PreDownloadConfig(boolean requestFromCloud, String downloadDir, long maxSpeed, String taskUrl,
                             CtrlRole ctrlRole, boolean reportProgress) {
        this.requestFromCloud = requestFromCloud;
        this.downloadDir = downloadDir;
        this.maxSpeed = maxSpeed;
        this.taskUrl = taskUrl;
        this.ctrlRole = ctrlRole;
        this.reportProgress = reportProgress;
    }
}
