/*
 * Performs one function call in a supplied frame: loads the callee's prototype, checks the
 * argument count, type-checks and binds each converted argument, then runs preamble, body and
 * postamble inside a dispatch scope. The result, taken from a caught EvalReturn if one is thrown,
 * is type-checked and converted to the declared result type.
 */
package com.valrenia.dpl.lang.runtime

import com.valrenia.dpl.lang.Creator
import com.valrenia.dpl.lang.ElementType
import com.valrenia.dpl.lang.FunctionProto
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.FunctionValue
import com.valrenia.dpl.lang.ProtocolReferenceValue
import com.valrenia.dpl.lang.Value

internal class InvokeFrameAction(
    private val runtime: Runtime,
    private val callee: Value,
    private val arguments: List<Value>,
    private val receiver: Value,
) : (VariableFrame) -> Value {
    override fun invoke(frame: VariableFrame): Value {
        // The callee must be a FunctionValue whose loaded proto is a FunctionProto, or these casts
        // throw.
        val proto = runtime.runLoadProto((callee as FunctionValue).protoRef) as FunctionProto

        runtime.checkArity(
            (proto.type as FunctionType).parameters,
            arguments,
            ::ArgumentArityRuntimeErrorException,
        )
        for ((p, a) in (proto.type as FunctionType).parameters.zip(arguments)) {
            Creator.checkType(p.first, p.second, a)
            frame.store(p.first, Creator.convertValue(p.second, a))
        }

        val result = runtime.withDispatch(
            callee.type.name,
            ElementType.Function,
            (receiver as? ProtocolReferenceValue)?.name,
        ) {
            // The preamble runs outside the try, so an EvalReturn from it escapes instead of
            // becoming the result.
            runtime.runOp(proto.preamble)
            try {
                val bodyValue = runtime.runOp(proto.body)
                // the postamble's value, if any, replaces the body's value
                proto.postamble?.let { runtime.runOp(it) } ?: bodyValue
            } catch (e: EvalReturn) {
                e.value
            }
        }

        Creator.checkType(callee.type.name, (proto.type as FunctionType).result, result)
        return Creator.convertValue((proto.type as FunctionType).result, result)
    }
}
