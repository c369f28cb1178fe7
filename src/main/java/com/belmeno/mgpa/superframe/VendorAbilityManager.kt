/*
 * Routes vendor ability queries and commands by type: the MTKFRC type goes to the native methods
 * declared external here, and every other type is delegated to ServiceManager. Listener
 * registration first calls the native Initialize(true) and then hands the listener to
 * VendorAbilityService, which per the class comments is what starts the work. Integer results
 * carry SwitchState or SupportState values.
 */
package com.belmeno.mgpa.superframe

import com.belmeno.mgpa.superframe.cloud.SuperFrameHelper
import com.belmeno.mgpa.superframe.service.ServiceManager
import com.belmeno.mgpa.superframe.service.VendorAbilityService
import com.belmeno.mgpa.toolkit.util.AppUtil
import org.json.JSONException

/**
 * 性能插帧能力相关管理类
 */
class VendorAbilityManager {
    /**
     * 注册厂商能力状态监听器,供外部监听能力状态变化
     * 注意：注册后才会触发开始工作
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun registerCallback(listener: VendorAbilityListener?) {
        // Runs before the listener is checked, so a null listener makes `!!` throw
        // NullPointerException after native initialization has already happened.
        Initialize(true)
        VendorAbilityService.init(listener!!)
    }

    /**
     * Implemented in native code through JNI, like the other external methods in this class.
     */
    external fun Initialize(enable: Boolean)

    /**
     * 获取MFRC License
     */
    val mFRCLicense: ByteArray
        get() = SuperFrameHelper.mFRCLicense

    /**
     * 获取当前工程的版本
     */
    val versionName: String
        get() = "4.1.0.2"

    init {
        AppUtil.getAppContext()
    }

    external fun SetMFRCState(enable: Boolean): Int
    external fun IsSupportedMFRC(): Int
    external fun GetMFRCState(): Boolean
    external fun SetRenderFPS(fps: Int)

    /**
     * 查询ability的状态
     *
     * @return SwitchState
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun getAbilityState(abilityType: VendorAbilityType): Int {
        return getAbilityState(abilityType.type)
    }

    /**
     * 查询ability的状态
     *
     * @return SwitchState
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun getAbilityState(type: Int): Int {
        // MTKFRC state comes from the native boolean, mapped to SwitchState ON or OFF; other types
        // return whatever ServiceManager reports.
        return if (type == VendorAbilityType.MTKFRC.type) {
            if (GetMFRCState()) SwitchState.ON.state else SwitchState.OFF.state
        } else ServiceManager.getAbilityState(type)
    }

    /**
     * 查询Ability是否可用
     *
     * @return SupportState
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun isSupported(abilityType: VendorAbilityType): Int {
        return isSupported(abilityType.type)
    }

    /**
     * 查询Ability是否可用
     *
     * @return SupportState
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun isSupported(type: Int): Int {
        return if (type == VendorAbilityType.MTKFRC.type) {
            IsSupportedMFRC()
        } else ServiceManager.isSupported(type)
    }

    /**
     * 设置ability状态
     *
     * @param state SwitchState state
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun setAbilityState(abilityType: VendorAbilityType, state: SwitchState): Int {
        return setAbilityState(abilityType.type, state.state)
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun setAbilityState(type: Int, state: Int): Int {
        if (type == VendorAbilityType.MTKFRC.type) {
            // Any state other than ON, including unknown values, switches MFRC off; the native
            // return code is passed back unchanged.
            val mState = state == SwitchState.ON.state
            return SetMFRCState(mState)
        }
        return ServiceManager.setAbilityState(type, state)
    }

    fun setRenderFPS(abilityType: Int, fps: Int) {
        // Only MTKFRC has a render-FPS control; for any other type the call does nothing and
        // reports no error.
        if (abilityType == VendorAbilityType.MTKFRC.type) {
            SetRenderFPS(fps)
        }
    }

    /**
     * 注册监听结果
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun registerCallback() {
        // 默认监听器，不处理回调
        val listener = object : VendorAbilityListener {
            override fun isSupported(abilityType: VendorAbilityType, state: Int, reason: String) {
            }

            override fun switchStateChange(abilityType: VendorAbilityType, state: Int, reason: String) {
            }
        }
        // Registers a listener whose callbacks are empty, so the work still starts but no state
        // changes reach the caller.
        registerCallback(listener)
    }
}
