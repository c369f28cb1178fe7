// Stand-in for the GVoice SDK wrapper (native GVoice voice engine not here). It keeps the engine's state: init
// before use, one recording at a time; stop ends the recording and reports its duration with ERR_NO_ENGINE, as no
// speech recognition runs here.
package gvoice;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;

public class GVoiceImpl {
    public static final int ERR_NO_ENGINE = -1;

    private Application app;
    private RsttCallback recording;
    private long recordStart;

    public void init(Application app, String serverInfo, Activity activity, String appId, String appKey, String userId) {
        this.app = app;
    }

    public void rsttRecord(int srcLang, int destLang, RsttCallback callback) {
        if (app == null) {
            throw new IllegalStateException("GVoice not initialised");
        }
        if (recording != null) {
            throw new IllegalStateException("already recording");
        }
        recording = callback;
        recordStart = SystemClock.elapsedRealtime();
    }

    public void stop() {
        RsttCallback callback = recording;
        recording = null;
        if (callback != null) {
            callback.onRsttResult(ERR_NO_ENGINE, "", "", (int) (SystemClock.elapsedRealtime() - recordStart));
        }
    }

    public void destroy() {
        recording = null;
        app = null;
    }
}
