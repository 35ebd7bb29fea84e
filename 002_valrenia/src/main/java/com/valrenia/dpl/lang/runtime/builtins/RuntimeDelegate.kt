package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.ProtoRef
import com.valrenia.dpl.lang.Value
import java.time.Instant

/**
 * Hooks that builtins use to reach the running interpreter: current time, proto loading, invoking
 * values and debug output.
 */
interface RuntimeDelegate {
    var runtimeTime: Instant

    fun <T : Proto<*>> runLoadProto(ref: ProtoRef): T

    fun runInvoke(
        callee: Value,
        arguments: List<Value>,
    ): Value

    fun debug(message: String)
}
