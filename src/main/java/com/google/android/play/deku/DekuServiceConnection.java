/*
 * Handles the broker binding for DekuLifecycleManager. On connect it wraps the binder, records it
 * and the bound state, then registers the controller callback. On a disconnect or a dead binding
 * it clears state and binds again while the manager's attempt count is below the limit.
 */
package com.google.android.play.deku;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The connection to the Play Store's Deku broker: registers the controller callback with it, and
 * binds again after a disconnection, up to MAX_BIND_ATTEMPTS binds in all.
 */
final class DekuServiceConnection implements ServiceConnection {

    private final DekuLifecycleManager manager;

    DekuServiceConnection(DekuLifecycleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        IDekuBrokerService broker = IDekuBrokerService.Stub.asInterface(service);
        // When no broker interface is obtained, nothing is recorded and the manager stays unbound.
        if (broker == null) {
            manager.getDekuLogger().logEvent("brokerUnavailable", String.valueOf(name));
            return;
        }
        manager.setDekuBrokerService(broker);
        manager.markBound(true);
        try {
            broker.registerControllerCallback(manager.getDekuControllerCallback());
            manager.getDekuLogger().logEvent("registerCallbackSuccess", "Success");
        } catch (Throwable e) {
            manager.getDekuLogger().logError("registerCallbackFailure", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        manager.resetConnectionState();
        rebind();
    }

    @Override
    public void onBindingDied(ComponentName name) {
        // The system does not reconnect a dead binding by itself, so it is unbound before any new
        // bind.
        manager.unbindFromBroker();
        rebind();
    }

    private void rebind() {
        if (manager.getBindAttemptCount() < DekuLifecycleManager.MAX_BIND_ATTEMPTS) {
            manager.bindToBroker();
        }
    }
}
