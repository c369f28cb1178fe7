/*
 * Holds one global set of feature flags, indexed by the ordinal of each SwitchBit. The set starts
 * from each SwitchBit's built-in status. A decimal number string from config can replace it
 * wholesale, with bit i of that number setting the switch whose ordinal is i. The single enum
 * constant serves as the shared instance that holds this mutable state.
 */
package com.alletia.cyriren.utils.iswitch

import android.util.Log
import java.math.BigInteger
import java.util.BitSet

enum class BitSetSwitch {
    UniversalBitSwitch;

    private var switches = BitSet()
    /**
     * toByteArray is big-endian, so bytes are read from the end to make bit i of the number index
     * i; 5 gives the byte 0x05, so bits 0 and 2 are set. Also records the binary string.
     */
    private fun toBitSet(integer: BigInteger): BitSet {
        val byteArray = integer.toByteArray()
        val bitSet = BitSet()
        for (i in 0 until byteArray.size * 8) {
            val byte = byteArray[byteArray.size - i / 8 - 1]
            val bitMask = 1 shl (i % 8)
            val b = byte.toInt() and bitMask
            if (b > 0) {
                bitSet.set(i)
            }
        }
        bitString = integer.toString(2)
        return bitSet
    }

    /**
     * Packs the current flags into an Int; if only ordinals 0 and 2 are on, shifting through the
     * reversed list yields 5.
     */
    fun toBitMask(): Int {
        val switchBits: Array<SwitchBit> = SwitchBit.values()
        // The first switch ends up in the lowest bit
        switchBits.reverse()
        var result = 0

        switchBits.forEach{
            result = result shl 1
            if (UniversalBitSwitch.isEnabled(it)) {
                result = result or 1
            }
        }

        return result
    }
    private var bitString = "0"
    private var lastUpdateSwitchFlags = "0"

    /**
     * Seeds the flags from local defaults, which are discarded entirely once a config value is
     * applied.
     */
    init {
        for (switchBit in SwitchBit.values()) {
            if (switchBit.getStatus()) {
                switches[switchBit.ordinal] = true
            }
        }
        println("local switches: $switches")
    }

    /**
     * An unparsable string leaves the flags unchanged and is not remembered, so it is parsed again
     * on each call.
     */
    fun updateSwitches(configs: String) {
        if ((configs.length == 0) || (configs == lastUpdateSwitchFlags)) {
            Log.d("BitSetSwitch","empty config, skip, configs:${configs} lastUpdateSwitchFlags:$lastUpdateSwitchFlags")
            return
        }
        println("BitSetSwitch $UniversalBitSwitch")
        try {
            val configValues = BigInteger(configs, 10)
            lastUpdateSwitchFlags = configs
            switches = toBitSet(configValues)
            println("BitSetSwitch updated   $UniversalBitSwitch")
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    open fun isEnabled(switchBit: SwitchBit): Boolean {
        // BitSet returns false past its highest set bit, so a config number with fewer bits turns
        // the higher switches off.
        return switches[switchBit.ordinal]
    }

    override fun toString(): String {
        val enumBuilder = StringBuilder()
        for (enumVal in SwitchBit.values()) {
            enumBuilder.append("\t$enumVal,\n")
        }
        val bigInteger = BigInteger(toBitMask().toString())
        return "switches=" + switches + " curCnf='" + toBitMask() + '\'' + ", bitString: " + bigInteger.toString(
            2
        ) + "\nBitSetSwitch(" + "\t\n " + enumBuilder + ")"
    }

    companion object
}
