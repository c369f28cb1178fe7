/*
 * Sets out what every vendor bridge offers: it sends int-keyed game info, singly or as a map,
 * plainly or to SSP, and it queries SSP and system data. LogTool and OSTool let the host replace
 * the logging and the manufacturer lookup.
 */
package com.belmeno.mgpa.vendor;

import java.util.HashMap;

public interface IVendorBridge {
    VendorBridgeType getBridgeType();

    void updateGameInfo(int key, String value);

    void updateGameInfo(HashMap<Integer, String> gameInfos);

    void updateGameInfoToSSP(int key, String value);

    void updateGameInfoToSSP(HashMap<Integer, String> gameInfos);

    boolean isSSPAvailable();

    String getSystemData(VendorKey key, String request);

    String getSSPHardwareData();

    interface LogTool {
        void error(String message);

        void debug(String message);

        void print(String message);
    }

    interface OSTool {
        String getManufacturer();
    }
}
