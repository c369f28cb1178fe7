/*
 * An ability's on/off state; ServiceManager treats only 1 as on.
 */
package com.belmeno.mgpa.superframe

enum class SwitchState(val state: Int) {
    OFF(0),
    ON(1)
}
