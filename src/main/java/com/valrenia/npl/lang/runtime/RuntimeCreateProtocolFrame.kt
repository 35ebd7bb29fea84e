package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.Value

/**
 * Runs the requirements, constructor and initializer of a protocol inside a block frame.
 * Used in runCreateProtocol; the result is the value of the initializer.
 */
internal class RuntimeCreateProtocolFrame(
    private val runtime: Runtime,
    private val proto: ProtocolProto,
) : (VariableFrame) -> Value {
    /**
     * The frame argument is ignored; the block frame opened here holds the constructor's
     * variables, and the initializer's value is the result.
     */
    override fun invoke(frame: VariableFrame): Value {
        return runtime.withBlockFrame {
            // Requirements run before the constructor so a failed requirement aborts creation
            // before any state is set up.
            runtime.runOp(proto.requirements)
            runtime.runOp(proto.constructor)
            runtime.runOp(proto.initializer)
        }
    }
}
