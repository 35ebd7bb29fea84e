package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.BuiltinReference
import com.valrenia.npl.lang.ElementType
import com.valrenia.npl.lang.FunctionProto
import com.valrenia.npl.lang.FunctionType
import com.valrenia.npl.lang.FunctionValue
import com.valrenia.npl.lang.GenericSubstitutor
import com.valrenia.npl.lang.OpInvoke
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.Value

/**
 * Executes a function invocation with a substitutor for generic type resolution.
 * Used in runInvoke; bodies that are a plain invocation are forwarded to a builtin,
 * all other bodies run in a dispatch context with the arguments stored in the frame.
 *
 * @param proto The function prototype
 * @param runtime The runtime instance
 * @param callee The callee value
 * @param receiver The function receiver
 * @param arguments The function arguments
 * @param typeArguments The function type arguments
 * @param frame The variable frame
 */
internal class RuntimeInvokeWithSubstitutor(
    private val proto: FunctionProto,
    private val runtime: Runtime,
    private val callee: Value,
    private val receiver: Value?,
    private val arguments: List<Value>,
    private val typeArguments: List<TypeInstanceRef>,
    private val frame: VariableFrame,
) : (GenericSubstitutor) -> Value {
    override fun invoke(substitutor: GenericSubstitutor): Value {
        return when (val body = proto.body) {
            is OpInvoke -> {
                // A builtin reference from the body's callee wins; otherwise the name comes from
                // the callee's proto, which must then be a FunctionValue.
                val builtinName =
                    (runtime.runOp(body.callee) as? BuiltinReference)?.name
                        ?: (callee as FunctionValue).protoRef.name

                runtime.runInvokeBuiltin(
                    builtinName,
                    proto.actualType as FunctionType,
                    receiver,
                    arguments,
                    typeArguments,
                )
            }
            else -> {
                // Arguments are stored in the frame before dispatch so the preamble and body can
                // read them by parameter name.
                val type = proto.actualType as FunctionType
                runtime
                    .matchArgumentsToParameters(arguments, type.parameters, type.isVararg)
                    .forEach { (name, value) -> frame.store(name, value) }
                // A receiver that is not a protocol reference dispatches with a null id.
                runtime.withDispatch((callee as FunctionValue).type.name, ElementType.Function, (receiver as? ProtocolReferenceValue)?.id) {
                    runtime.runOp(proto.preamble)
                    try {
                        val result = runtime.runOp(body)
                        // When a postamble exists its value replaces the body's result; without
                        // one the body's value is returned.
                        proto.postamble?.let { runtime.runOp(it) } ?: result
                    } catch (e: EvalReturn) {
                        e.value
                    }
                }
            }
        }
    }
}
