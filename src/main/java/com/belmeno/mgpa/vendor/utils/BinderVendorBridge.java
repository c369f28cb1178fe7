/*
 * Finds the named service through the hidden ServiceManager and keeps its binder. Every request
 * puts an int key and a string value into a fresh parcel under one of the fixed codes, and the
 * calls that return data read it from the reply. A failed transaction reports the bridge broken,
 * and the call then answers as if unconnected. Subclasses supply the service name, the bridge type
 * and, optionally, onConnected.
 */
package com.belmeno.mgpa.vendor.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.belmeno.mgpa.vendor.VendorKey;

/**
 * A bridge to a maker's game service that the system publishes under a name. Requests are binder
 * transactions (key as int, value as string); the service pushes its data back through a
 * callback binder handed over on connect.
 */
abstract class BinderVendorBridge extends VendorBridgeBase {
    static final int GET_SYSTEM_DATA = 1;
    static final int UPDATE_GAME_INFO = 2;
    static final int UPDATE_GAME_INFO_SSP = 3;
    static final int GET_SSP_HARDWARE_DATA = 4;
    static final int IS_SSP_AVAILABLE = 5;
    static final int REGISTER_CALLBACK = 6;

    /**
     * Volatile so that callers on other threads see it; null until connect succeeds.
     */
    private volatile IBinder mService;

    protected abstract String serviceName();

    /**
     * Sent once connected; nothing by default.
     */
    protected void onConnected() {
    }

    @Override
    protected boolean connect() throws Exception {
        // ServiceManager is hidden from apps, so it is reached by reflection; a missing class or
        // method throws, which checkVendorServer counts as a failed connect.
        IBinder service = (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, serviceName());
        if (service == null || !service.pingBinder()) {
            return false;
        }
        // A service living in this process is called directly, as AIDL's asInterface does.
        IInterface local = service.queryLocalInterface(String.valueOf(service.getInterfaceDescriptor()));
        if (local != null) {
            service = local.asBinder();
        }
        mService = service;
        Parcel data = Parcel.obtain();
        // Every incoming transaction reads an int key and then a string value, whatever its code,
        // and always returns true.
        data.writeStrongBinder(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                int key = data.readInt();
                String value = data.readString();
                VendorKey vendorKey = VendorKey.getVendorKey(key);
                if (callback != null) {
                    // An id that VendorKey doesn't know is passed on as its decimal text, so 42
                    // arrives as "42" rather than being lost as UNKNOWN.
                    if (vendorKey == VendorKey.UNKNOWN) {
                        callback.onUpdatePhoneInfo(String.valueOf(key), value);
                    } else {
                        callback.onUpdatePhoneInfo(vendorKey, value);
                    }
                }
                return true;
            }
        });
        // Hands the callback binder to the service so that it can push data; onConnected runs
        // afterwards, so subclasses can already send requests.
        transact(REGISTER_CALLBACK, data);
        onConnected();
        return true;
    }

    /**
     * The reply parcel, positioned at its start, or null when the call failed (the connection is
     * then reported broken).
     */
    private Parcel transact(int code, Parcel data) {
        Parcel reply = Parcel.obtain();
        try {
            mService.transact(code, data, reply, 0);
            reply.setDataPosition(0);
            return reply;
        } catch (RemoteException | RuntimeException e) {
            LogUtil.error("vendor service call " + code + " failed: " + e);
            reply.recycle();
            if (callback != null) {
                callback.onConnectionBroken(this);
            }
            return null;
        } finally {
            // The request parcel is always recycled here, so callers must not touch data after
            // transact.
            data.recycle();
        }
    }

    private Parcel call(int code, int key, String value) {
        // When not connected, nothing is sent and the caller treats null as a failure.
        if (mService == null) {
            return null;
        }
        Parcel data = Parcel.obtain();
        data.writeInt(key);
        data.writeString(value);
        return transact(code, data);
    }

    @Override
    public void updateGameInfo(int key, String value) {
        Parcel reply = call(UPDATE_GAME_INFO, key, value);
        if (reply != null) {
            reply.recycle();
        }
    }

    @Override
    public void updateGameInfoToSSP(int key, String value) {
        Parcel reply = call(UPDATE_GAME_INFO_SSP, key, value);
        if (reply != null) {
            reply.recycle();
        }
    }

    @Override
    public boolean isSSPAvailable() {
        Parcel reply = call(IS_SSP_AVAILABLE, 0, "");
        if (reply == null) {
            return false;
        }
        // The service answers with an int, and only 1 means available.
        boolean available = reply.readInt() == 1;
        reply.recycle();
        return available;
    }

    @Override
    public String getSystemData(VendorKey key, String request) {
        return readString(call(GET_SYSTEM_DATA, key.getKey(), request));
    }

    @Override
    public String getSSPHardwareData() {
        String data = readString(call(GET_SSP_HARDWARE_DATA, 0, ""));
        // Both a failed call and a null value from the service give the same ERROR answer as the
        // unconnected base class.
        return data == null ? "ERROR" : data;
    }

    private static String readString(Parcel reply) {
        if (reply == null) {
            return null;
        }
        String value = reply.readString();
        reply.recycle();
        return value;
    }
}
