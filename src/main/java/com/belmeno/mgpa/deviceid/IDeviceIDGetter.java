/*
 * Holds LogTool, a log sink with error, debug and print levels.
 */
package com.belmeno.mgpa.deviceid;

public interface IDeviceIDGetter {
    interface LogTool {
        void error(String message);

        void debug(String message);

        void print(String message);
    }
}
