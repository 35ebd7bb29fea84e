/*
 * Wraps a native function and its ProtoRef type as a runtime value.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.NativeImpl

/**
 * Native/builtin function represented as a runtime Value.
 */
class BuiltinValue(
    val apply: NativeImpl,
    override val type: ProtoRef,
) : Value() {
    /**
     * Contains no nested values, so this is always empty.
     */
    fun valuesInside(): List<Value> {
        return emptyList()
    }
}
