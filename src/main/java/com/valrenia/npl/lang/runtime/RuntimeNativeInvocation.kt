package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.Value

/**
 * Executes a native function implementation.
 * Used in runInvokeBuiltin to call a native implementation.
 */
internal class RuntimeNativeInvocation(
    private val implementation: NativeImpl,
    private val runtime: Runtime,
    private val receiver: Value?,
    private val actualParams: List<Value>,
    private val typeArguments: List<TypeInstanceRef>,
) : () -> Value {
    override fun invoke(): Value {
        // The parameters are passed as given, already matched by the caller, together with the
        // runtime and receiver.
        return implementation.invoke(runtime, receiver, actualParams, typeArguments)
    }
}
