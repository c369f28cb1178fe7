// Stand-in for the Play Store's Deku controller service interface (AIDL, outside code): the calls the
// SDK makes. The Play Store's transaction codes are not known here, so Stub.asInterface gives only an
// in-process controller, and null for any other binder.
package com.google.android.play.deku;

import android.graphics.Rect;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDekuControllerService extends IInterface {
    void reportError(int step, String errorClass, String stackTrace, Bundle extras) throws RemoteException;

    void onActivityCreated(String activityName, Bundle extras) throws RemoteException;

    void onActivityStarted(String activityName, Bundle extras) throws RemoteException;

    void onActivityResumed(String activityName, IBinder windowToken, Bundle extras) throws RemoteException;

    void onActivityPaused(String activityName, Bundle extras) throws RemoteException;

    void onActivityStopped(String activityName, Bundle extras) throws RemoteException;

    void onActivityDestroyed(String activityName, Bundle extras) throws RemoteException;

    void onWindowUpdated(IBinder windowToken, Bundle extras) throws RemoteException;

    void onDisplayChanged(Rect windowBounds, int densityDpi, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements IDekuControllerService {
        private static final String DESCRIPTOR = "com.google.android.play.deku.IDekuControllerService";

        public static IDekuControllerService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDekuControllerService ? (IDekuControllerService) local : null;
        }
    }
}
