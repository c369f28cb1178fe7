/*
 * Forwards data to the maker's "perfsdkmon" monitor through a bound VivoService, as one shared
 * instance. connect binds the service with the application context, and the anonymous
 * ServiceConnection hands the result to bound. Every method that reads or writes service, pending
 * or callBack is synchronized on the proxy, so a connect or disconnect never interleaves with a
 * send. Strings sent while no service is bound are queued, then delivered in order once binding
 * completes.
 */
package com.tencent.vmp.sdkproxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tencent.vmp.GCallBack;
import com.tencent.vmp.report.ReturnCode;

import java.util.ArrayList;
import java.util.List;

/**
 * vivo's monitor ("perfsdkmon") through VivoService, which holds the connection and polls the
 * temperature. Data sent before the service is bound waits for it.
 */
public class Vivo2SdkProxy extends SdkProxy {
    static final String MONITOR = "perfsdkmon";
    private static final Vivo2SdkProxy INSTANCE = new Vivo2SdkProxy();
    private final List<String> pending = new ArrayList<>();
    private VivoService service = null;

    /**
     * A binder of any other type is ignored, so the proxy stays unbound and keeps queueing.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof VivoService.LocalBinder) {
                bound(((VivoService.LocalBinder) binder).getService());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound(null);
        }
    };

    private Vivo2SdkProxy() {
        super(MONITOR);
    }

    public static Vivo2SdkProxy getInstance() {
        return INSTANCE;
    }

    /**
     * Binding with the application context keeps the connection from being tied to the lifetime of
     * the caller's activity.
     */
    public boolean connect(Context context) {
        Context app = context.getApplicationContext();
        return app.bindService(new Intent(app, VivoService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The callback is handed over before the queue is flushed, so replies to queued data already
     * have a receiver. On disconnect only service is cleared, so later sendData calls queue again
     * until the next bind.
     */
    private synchronized void bound(VivoService vivoService) {
        this.service = vivoService;
        if (vivoService != null) {
            vivoService.setCallBack(callBack);
            for (String content : pending) {
                vivoService.sendData(content);
            }
            pending.clear();
        }
    }

    @Override
    public synchronized ReturnCode registerCallBack(GCallBack callBack) {
        this.callBack = callBack;
        if (service != null) {
            service.setCallBack(callBack);
        }
        return ReturnCode.VMP_SUCCESS;
    }

    @Override
    public synchronized ReturnCode unregisterCallBack() {
        this.callBack = null;
        if (service != null) {
            service.setCallBack(null);
        }
        return ReturnCode.VMP_SUCCESS;
    }

    @Override
    public synchronized void sendData(String content) {
        if (service != null) {
            service.sendData(content);
        } else {
            pending.add(content);
        }
    }

    @Override
    public synchronized int getTemperature() {
        // -1 means no service is bound.
        return service == null ? -1 : service.getTemperature();
    }
}
