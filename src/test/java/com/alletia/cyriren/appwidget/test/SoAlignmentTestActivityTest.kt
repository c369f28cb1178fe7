/*
 * Runs SoAlignmentTestActivity's scan against two planted library files and checks its report. A
 * file that is not ELF is listed as a load failure and an empty one as missing, and the summary
 * counts one of each. The files are put in place before the start button is clicked.
 */
package com.alletia.cyriren.appwidget.test

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.alletia.cyriren.R
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoAlignmentTestActivityTest {
    @Test
    fun listsTheSoFilesItFindsWithTheirLoadResult() {
        val activity = Robolectric.buildActivity(SoAlignmentTestActivity::class.java).setup().get()
        // where the package manager unpacks the APK's libraries on a device
        activity.applicationInfo.nativeLibraryDir = File(activity.filesDir.parentFile, "lib").path
        // a downloaded library that is no ELF file, and an empty one
        File(activity.filesDir, "obblib/arm64-v8a").apply { mkdirs() }.also {
            File(it, "libbroken.so").writeText("not an elf file")
            File(it, "libempty.so").writeText("")
        }
        // The scan starts from this click, and its results are polled below.
        activity.findViewById<Button>(R.id.btnStart)!!.performClick()

        val summary = activity.findViewById<TextView>(R.id.tvSummary)!!
        val end = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s until the summary starts with its final prefix, idling the main
        // looper so that posted results are shown.
        while (!summary.text.startsWith("完成") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val result = activity.findViewById<TextView>(R.id.tvResult)!!.text.toString()
        // The failure message carries both the summary and the full result.
        if (!summary.text.startsWith("完成")) fail("no final summary: ${summary.text}\n$result")
        // Each expected line has the tag, an index, a field in parentheses and the file's path.
        assertTrue(result, Regex("""\[FAIL]\s+#\d+ \(.*\) \S*/libbroken\.so""").containsMatchIn(result))
        assertTrue(result, Regex("""\[MISS]\s+#\d+ \(.*\) \S*/libempty\.so""").containsMatchIn(result))
        // The summary counts must match the two planted files.
        assertTrue(summary.text.toString(), summary.text.contains("失败 1") && summary.text.contains("不存在 1"))
    }
}
