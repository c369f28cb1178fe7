/*
 * Event kinds; StatReporter sends each under its enum name.
 */
package com.belmeno.mgpa.report.entity;

/**
 * Events the SDK reports.
 */
public enum BeaconEvent {
    VMP_IN_GAME_PRE_DOWNLOAD,
    VMP_PRE_DOWNLOAD_FILE_DELETE
}
