/*
 * Int keys for messages sent through CallbackDispatcher.
 */
package com.belmeno.mgpa.toolkit.constant;

/**
 * Keys of the messages sent back to the game.
 */
public class CallbackKey {
    public static final int VACANT_DOWNLOAD = 30;
}
