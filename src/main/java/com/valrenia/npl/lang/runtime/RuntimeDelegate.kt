package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.ElementLocation
import com.valrenia.npl.lang.Notification
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.Value
import java.time.Instant

/**
 * Hooks that builtins use to reach the running interpreter: current time, proto loading, invoking
 * values, protocol states, sent notifications and the call stack.
 */
interface RuntimeDelegate {
    var runtimeTime: Instant

    val notifications: List<Notification>

    fun <T : Proto<*>> runLoadProto(ref: ProtoRef): T

    fun runInvoke(
        callee: Value,
        arguments: List<Value>,
    ): Value

    fun dereference(value: ProtocolReferenceValue): ProtocolState

    fun callstack(): List<ElementLocation>
}
