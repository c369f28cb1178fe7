/*
 * Receives the broker's callbacks as a Binder and passes them on to DekuLifecycleManager. A
 * controller connection is applied on the main thread in a fixed order: store the service and
 * version, mark connected, log, then replay the resumed activity. Experiment data goes straight to
 * storage on the calling thread.
 */
package com.google.android.play.deku;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The callback registered with the Deku broker: hands the controller service and the experiment
 * data to the DekuLifecycleManager.
 */
final class DekuControllerCallback extends Binder implements DekuControllerCallbackApi {
    private final DekuLifecycleManager manager;

    DekuControllerCallback(DekuLifecycleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onControllerServiceConnected(final IBinder controllerService, final int dekuPlayVersion) {
        // Binder calls arrive on a binder thread; posting keeps these manager state changes on the
        // main thread.
        manager.getMainThreadHandler().post(() -> {
            manager.setDekuControllerService(IDekuControllerService.Stub.asInterface(controllerService));
            manager.setDekuPlayVersion(dekuPlayVersion);
            manager.markConnected(true);
            manager.getDekuLogger().logEvent("controllerConnected", String.valueOf(dekuPlayVersion));
            manager.forwardActivityResumed();
        });
    }

    @Override
    public void onExperimentInfoUpdated(Bundle experimentInfo) {
        manager.getSidekickExperimentInfoManager().setExperimentInfo(experimentInfo);
    }
}
