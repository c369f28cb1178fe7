/*
 * Defines a one-method Binder interface that carries log lines from a WebView process, and a
 * server-side Stub that unpacks incoming transactions. The caller writes the descriptor, an int
 * level and a String message into a parcel. Stub.onTransact checks the descriptor and hands both
 * values to writeLog, which a subclass implements.
 */
package com.fenvitix.webview;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The WebView process's log channel into the main SDK process, in the form the AIDL tool gives.
 */
public interface WebViewAIDL extends IInterface {
    String DESCRIPTOR = "com.fenvitix.webview.WebViewAIDL";

    void writeLog(int level, String msg) throws RemoteException;

    abstract class Stub extends Binder implements WebViewAIDL {
        /**
         * The transaction code of the one method; a client must send this code for its parcel to
         * reach writeLog.
         */
        static final int TRANSACTION_writeLog = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_writeLog) {
                // Throws a SecurityException when the parcel's interface token is not DESCRIPTOR,
                // before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                writeLog(data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
