package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IBinder;

/**
 * What the Play Store's Deku side calls back on, once the callback is registered with its broker.
 */
interface DekuControllerCallbackApi {
    /** The controller service the lifecycle events go to, and the Deku version of the Play Store. */
    void onControllerServiceConnected(IBinder controllerService, int dekuPlayVersion);

    /** The experiment data the content provider serves. */
    void onExperimentInfoUpdated(Bundle experimentInfo);
}
