/*
 * Reports whether the first Lua argument in a Varargs is userdata.
 */
package com.alletia.cyriren.appwidget.friend

import org.luaj.vm2.Varargs

private object IsUserdataFunction : Function1<Varargs, Boolean> {
    override fun invoke(p1: Varargs): Boolean = p1.arg1().isuserdata()
}
