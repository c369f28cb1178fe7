// Stand-in for the Play Store's Deku broker service interface (AIDL, outside code): the one call the
// SDK makes. The Play Store's transaction codes are not known here, so Stub.asInterface gives only
// an in-process broker, and null for any other binder.
package com.google.android.play.deku;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDekuBrokerService extends IInterface {
    void registerControllerCallback(IBinder callback) throws RemoteException;

    abstract class Stub extends Binder implements IDekuBrokerService {
        private static final String DESCRIPTOR = "com.google.android.play.deku.IDekuBrokerService";

        public static IDekuBrokerService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDekuBrokerService ? (IDekuBrokerService) local : null;
        }
    }
}
