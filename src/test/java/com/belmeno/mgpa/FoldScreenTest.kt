/*
 * Checks FoldScreenHelper's fold status and its change listener. Window layouts come from a
 * MutableStateFlow, which a WindowInfoTracker decorator hands out in place of the real tracker.
 * Setting the flow's value plays a hinge moving, and the main looper is idled after each step so
 * the collection runs. The second test drives the status from the hinge sensor feature and a
 * global posture setting instead.
 */
package com.belmeno.mgpa

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Looper
import android.provider.Settings
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowInfoTrackerDecorator
import androidx.window.layout.WindowLayoutInfo
import com.belmeno.mgpa.foldscreen.FoldScreenHelper
import com.epicgames.ue4.GameActivity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The game's fold screen calls; the window layout comes from a tracker the test feeds. */
@RunWith(RobolectricTestRunner::class)
class FoldScreenTest {
    private val helper = FoldScreenHelper.getInstance()
    /**
     * Every status the listener registered in setUp receives, appended in order.
     */
    private val changes = mutableListOf<Int>()

    /**
     * A fake hinge whose state is the one thing a test chooses; its bounds are a zero-height line
     * across the middle.
     */
    private class Hinge(override val state: FoldingFeature.State) : FoldingFeature {
        override val bounds = Rect(0, 500, 1000, 500)
        override val isSeparating = false
        override val occlusionType = FoldingFeature.OcclusionType.NONE
        override val orientation = FoldingFeature.Orientation.HORIZONTAL
    }

    @Before
    fun setUp() {
        helper.init(RuntimeEnvironment.getApplication())
        helper.registerFoldChangeListener { changes.add(it) }
    }

    @After
    fun tearDown() {
        // Removes the decorator so the fake flow does not reach later tests.
        WindowInfoTracker.reset()
    }

    @Test
    fun aRegisteredListenerHearsOfAWindowLayoutChange() {
        val layouts = MutableStateFlow(WindowLayoutInfo(listOf(Hinge(FoldingFeature.State.HALF_OPENED))))
        WindowInfoTracker.overrideDecorator(object : WindowInfoTrackerDecorator {
            override fun decorate(tracker: WindowInfoTracker) = object : WindowInfoTracker {
                override fun windowLayoutInfo(activity: Activity): Flow<WindowLayoutInfo> = layouts
            }
        })
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()

        helper.onActivityStart(activity)
        // Lets the flow's first value, HALF_OPENED, reach the helper before its status is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(FoldScreenHelper.STATUS_HALF_FOLD, helper.foldStatus)

        layouts.value = WindowLayoutInfo(listOf(Hinge(FoldingFeature.State.FLAT)))
        shadowOf(Looper.getMainLooper()).idle()
        helper.onActivityStop(activity)

        // takeLast(2) ignores any statuses heard before this test's layouts.
        assertEquals(listOf(FoldScreenHelper.STATUS_HALF_FOLD, FoldScreenHelper.STATUS_FLAT), changes.takeLast(2))
        assertEquals(FoldScreenHelper.STATUS_FLAT, helper.foldStatus)
    }

    @Test
    fun foldDeviceAndTheMakersPostureSetting() {
        val app = RuntimeEnvironment.getApplication()
        // Not a fold device until the shadow package manager reports the hinge-angle sensor
        // feature.
        assertFalse(helper.isFoldDevice)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE, true)
        assertTrue(helper.isFoldDevice)

        Settings.Global.putInt(app.contentResolver, "device_posture", 1)
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // With device_posture set to 1, the configuration change callback must end in STATUS_FOLD,
        // both as status and as the last value heard.
        helper.onActivityConfigurationChange(activity, activity.resources.configuration)

        assertEquals(FoldScreenHelper.STATUS_FOLD, helper.foldStatus)
        assertEquals(FoldScreenHelper.STATUS_FOLD, changes.last())
    }
}
