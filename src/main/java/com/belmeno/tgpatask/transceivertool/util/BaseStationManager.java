/*
 * Keeps one lazily created shared instance that holds the latest cellular signal level in dBm,
 * starting at -100, and gates station work behind the app context and the station flag in the
 * control config. A phone-state listener built by getPhoneStateListener reads each signal-strength
 * update and writes the converted value into the shared instance's globalDbm. register and
 * getBaseStation both check the station flag and log and return early when it is off.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于记录基站信息相关, 例如基站数据信息、基站动态信息
 */
public class BaseStationManager {

    private static final String TAG = ConfigConsts.LOG_TAG;

    /**
     * Private so the holder class below is the only place an instance is created.
     */
    private BaseStationManager() {}

    /**
     * Holder-class idiom: the JVM loads BaseStationManagerInstance, and so builds INSTANCE, only
     * on the first call here, and class initialization makes that thread-safe.
     */
    public static BaseStationManager getInstance() {
        return BaseStationManagerInstance.INSTANCE;
    }

    /**
     * Last accepted signal level in dBm; stays -100 until an in-range update arrives.
     */
    private int globalDbm = -100;
    private PhoneStateListener listener = null;
    private static class BaseStationManagerInstance {
        private static final BaseStationManager INSTANCE = new BaseStationManager();
    }

    private PhoneStateListener getPhoneStateListener() {
        return new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                //获取移动网络dBm
                try {
                    List<CellSignalStrength> list = null;
                    // getCellSignalStrengths exists only from API 29 (Q); on older releases list
                    // stays null and the GSM branch runs instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        list = signalStrength.getCellSignalStrengths();
                    }
                    if (list != null) {
                        for (CellSignalStrength strength: list) {
                            // Only readings from -100 to 0 dBm are kept; with several cells, the
                            // last in-range one in list order wins.
                            if (strength.getDbm() >= -100 && strength.getDbm() <= 0) {
                                getInstance().globalDbm = strength.getDbm();
                            }
                        }
                    } else {
                        //gsm: asu转化dBm
                        int gsm = signalStrength.getGsmSignalStrength();
                        // GSM strength is in ASU and negative values are skipped; dBm = 2 * ASU -
                        // 113, so ASU 20 gives -73 dBm.
                        if (gsm >= 0) {
                            getInstance().globalDbm = gsm * 2 - 113;
                        }
                    }
                } catch (Exception e) {
                    // Any failure is printed and leaves globalDbm at its previous value.
                    e.printStackTrace();
                }
            }
        };
    }

    public void register() {
        // Checks for an app context before reading the control config, logging an error and
        // returning if none is set yet.
        if(TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(TAG, "还未进行有效初始化");
            return;
        }
        if (!TransceiverManager.getInstance().getControlConfig().getStationAvailable()) {
            LogUtil.e(TAG, "Station func has been closed");
            return;
        }
    }

    public void unregister() {
    }

    /**
     * Builds a new map on each call; when the station flag is off it logs and returns that map
     * empty.
     */
    public Map<String,String> getBaseStation() {
        TransceiverManager.getInstance().getAppContext();
        Map<String, String> map = new HashMap<>();
        if (!TransceiverManager.getInstance().getControlConfig().getStationAvailable()) {
            LogUtil.e(ConfigConsts.LOG_TAG, "station func has been closed");
            return map;
        }

        return map;
    }

}
