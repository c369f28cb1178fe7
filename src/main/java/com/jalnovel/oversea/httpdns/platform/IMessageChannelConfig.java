package com.jalnovel.oversea.httpdns.platform;

/**
 * How messages reach the engine, given by the engine glue to Platform.install.
 */
public interface IMessageChannelConfig {
    /** The class whose static one-String methods receive the messages (Cocos, Unreal). */
    Class<?> getJniClass();

    /** The game object that receives UnitySendMessage. */
    String getUnityGameObjectName();
}
