package com.alletia.flutter

import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.engine.EngineLoader
import com.alletia.flutter.engine.LoadCallback
import com.alletia.flutter.engine.LoadingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineLoaderTest {

    @Test
    fun loadWithoutAssetsOpensLoadingAndOnlyTheFirstAnswerReachesTheCaller() {
        val app = RuntimeEnvironment.getApplication()
        val answers = mutableListOf<Int>()
        EngineLoader.load(app, object : LoadCallback {
            override fun onResult(code: Int, msg: String?, info: AssetsInfo?) {
                answers += code
            }
        }, false)

        assertEquals(LoadingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        EngineLoader.notifyResult(0, null, AssetsInfo())
        EngineLoader.notifyResult(-1001, "get asset failed", null)
        assertEquals(listOf(0), answers)
    }
}
