/*
 * Covers three small rules: how DataRecorder stores values by key, that CrashReportUtil passes an
 * inner exception on to CrashReport, and that GameAdaptionHelper.checkAndStart returns without
 * throwing.
 */
package com.belmeno.mgpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.function.GameAdaptionHelper;
import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.CrashReportUtil;
import com.uqm.crashsight.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the SDK's jobs rest on: game data keys, crash forwarding, the optional self-adaption module. */
@RunWith(RobolectricTestRunner.class)
public class ToolkitTest {

    @Test
    public void gameDataUnderAnUnknownKeyIsKeptUnderItsNumber() {
        DataRecorder.saveDataInMap(999, "x");
        DataRecorder.saveDataInMap(16, "2");
        DataRecorder.saveDataInMap(16, "3");

        assertEquals("x", DataRecorder.mRecordDataMap.get("999"));
        // A second save under key 16 is appended after an underscore rather than replacing the
        // first, giving a value ending in 2_3.
        assertTrue(DataRecorder.mRecordDataMap.get("16").endsWith("2_3"));
    }

    @Test
    public void innerExceptionsGoToCrashSightAndAMissingModuleOnlyWarns() {
        CrashReportUtil.INSTANCE.postInnerException(new IllegalStateException("broken pre-download"));
        // Any throw here fails the test before the assertion.
        GameAdaptionHelper.checkAndStart();

        assertTrue(CrashReport.posted.toString(), CrashReport.posted.toString().contains("broken pre-download"));
    }
}
