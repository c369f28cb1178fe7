/*
 * Receives background pre-download events and forwards them. Progress text goes to the callback
 * dispatcher when the callback function is open, and in-game pre-download events are reported with
 * the current scene ID. Total progress drives a notification that is shown for values 0 to 99 and
 * hidden for anything else. Notifications are sent only when a pre-download config exists with
 * enableNotify set, and a flag makes sure a hide follows a show.
 */
package com.belmeno.mgpa.download;

import com.belmeno.mgpa.gradish.CallbackMessage;
import com.belmeno.mgpa.gradish.CallbackDispatcher;
import com.belmeno.mgpa.gradish.SdkConfigHolder;
import com.belmeno.mgpa.gradish.StatReporter;
import com.belmeno.mgpa.report.entity.BeaconEvent;
import com.belmeno.mgpa.toolkit.constant.CallbackKey;
import com.belmeno.mgpa.toolkit.model.DataRecorder;

import java.util.HashMap;

class BgPreDownloadCallbackImpl {
    /**
     * Set by showNotification and cleared by hideNotification; a hide is sent only while this is
     * true, so a second hide in a row sends nothing.
     */
    private boolean isShowingNotfify = false;
    //后台预下载通知的回调key
    private int tmpBgPreDownloadNotifyKey = -75;

    public void onFetchTaskSuccess() {
    }

    private boolean isBgPreDownloadConfigInvalid() {
        return SdkConfigHolder.getInstance().config.preDownloadConfig == null;
    }


    public void notifyCurrentBgDownloadInfo(String progressInfo) {
        if (!DataRecorder.isCallbackFucOpen()) {
            return;
        }
        CallbackDispatcher.getInstance().dispatch(new CallbackMessage(CallbackKey.VACANT_DOWNLOAD, progressInfo));
    }

    public void  reportInGamePreDownload(HashMap<String, String> eventInfo) {
        // Writes into the caller's map and overwrites any scenesID entry already there.
        eventInfo.put("scenesID", DataRecorder.getCurrentSceneId());
        StatReporter.reportEvent(BeaconEvent.VMP_IN_GAME_PRE_DOWNLOAD, eventInfo);
    }

    public void onTotalProgressChange(int bgDownloadProgress) {
        // For example, -1 or 100 hides the notification, while 0 through 99 shows it and sends the
        // new progress again on every call.
        if (bgDownloadProgress < 0 || bgDownloadProgress > 99) {
            //其它原因关闭通知
            hideNotification(bgDownloadProgress);
        } else {
            //在预下载期间 显示通知
            showNotification(bgDownloadProgress);
        }
    }

    private void hideNotification(int bgDownloadProgress) {
        if (isBgPreDownloadConfigInvalid() || !SdkConfigHolder.getInstance().config.preDownloadConfig.enableNotify) {
            //通知没有打开，提前return
            return;
        }
        if (!isShowingNotfify) {
            return;
        }
        isShowingNotfify = false;
        CallbackDispatcher.getInstance().sendNotification(tmpBgPreDownloadNotifyKey, String.valueOf(bgDownloadProgress));
    }

    private void showNotification(int bgDownloadProgress) {
        if (isBgPreDownloadConfigInvalid() || !SdkConfigHolder.getInstance().config.preDownloadConfig.enableNotify) {
            //通知没有打开，提前return
            return;
        }
        isShowingNotfify = true;
        CallbackDispatcher.getInstance().sendNotification(tmpBgPreDownloadNotifyKey, String.valueOf(bgDownloadProgress));
    }

}
