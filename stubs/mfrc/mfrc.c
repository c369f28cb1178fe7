/* Stand-in for the MFRC native library (frame rate conversion on MediaTek chips) that the game loads and
 * com.belmeno.mgpa.superframe.VendorAbilityManager binds to. This machine has no such chip: the library answers
 * unsupported and refuses to switch on. */
#include <jni.h>

static jboolean initialized = JNI_FALSE;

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
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_belmeno_mgpa_superframe_VendorAbilityManager_GetMFRCState(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_belmeno_mgpa_superframe_VendorAbilityManager_SetRenderFPS(JNIEnv *env, jobject self, jint fps) {
}
