/*
 * Immutable key-value pair that CallbackDispatcher.dispatch hands to the game callback.
 */
package com.belmeno.mgpa.gradish;

public class CallbackMessage {
    public final int key;
    public final String value;

    public CallbackMessage(int key, String value) {
        this.key = key;
        this.value = value;
    }
}
