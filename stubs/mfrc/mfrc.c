/* Stand-in for the MFRC native library (frame rate conversion on MediaTek chips) that the game loads and
 * com.belmeno.mgpa.superframe.VendorAbilityManager binds to. This machine has no such chip: the library answers
 * unsupported, refuses to switch on, and keeps the render FPS it is given. */
#include <jni.h>

static jboolean initialized = JNI_FALSE;
static jboolean mfrc_on = JNI_FALSE;
static jint render_fps = 0;

JNIEXPORT void JNICALL Java_com_belmeno_mgpa_superframe_VendorAbilityManager_Initialize(JNIEnv *env, jobject self, jboolean enable) {
    initialized = enable;
}

JNIEXPORT jint JNICALL Java_com_belmeno_mgpa_superframe_VendorAbilityManager_IsSupportedMFRC(JNIEnv *env, jobject self) {
    return 0; /* SupportState.UNSUPPORTED */
}

JNIEXPORT jint JNICALL Java_com_belmeno_mgpa_superframe_VendorAbilityManager_SetMFRCState(JNIEnv *env, jobject self, jboolean enable) {
    if (!initialized) {
        return -1; /* SuperFrameErrorCode.SERVICE_UNAVAILABLE */
    }
    if (enable) {
        return -1; /* no MFRC hardware */
    }
    mfrc_on = JNI_FALSE;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_belmeno_mgpa_superframe_VendorAbilityManager_GetMFRCState(JNIEnv *env, jobject self) {
    return mfrc_on;
}

JNIEXPORT void JNICALL Java_com_belmeno_mgpa_superframe_VendorAbilityManager_SetRenderFPS(JNIEnv *env, jobject self, jint fps) {
    render_fps = fps;
}
