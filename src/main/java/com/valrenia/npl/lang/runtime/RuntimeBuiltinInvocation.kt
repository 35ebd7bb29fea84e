package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.builtins.BuiltinValue

/**
 * Executes a builtin function invocation.
 * Used in runInvokeBuiltin to apply a builtin value.
 */
internal class RuntimeBuiltinInvocation(
    private val callee: BuiltinValue,
    private val runtime: Runtime,
    private val receiver: Value?,
    private val arguments: List<Value>,
    private val typeArguments: List<TypeInstanceRef>,
) : () -> Value {
    override fun invoke(): Value {
        // Receiver, arguments and type arguments are passed through unchanged to the builtin
        // value.
        return callee.apply(runtime, receiver, arguments, typeArguments)
    }
}
