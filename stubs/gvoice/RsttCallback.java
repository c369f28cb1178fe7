// Stand-in for the GVoice SDK wrapper's speech-to-text callback (native GVoice SDK not here).
package gvoice;

public interface RsttCallback {
    void onRsttResult(int code, String source, String result, int duration);
}
