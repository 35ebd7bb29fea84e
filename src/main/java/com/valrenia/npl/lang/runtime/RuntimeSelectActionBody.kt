package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.ActionProto
import com.valrenia.npl.lang.UnitValue
import com.valrenia.npl.lang.Value

/**
 * Runs the preamble, requirements and updates of a selected action.
 * Returns the value of an early return, or Unit otherwise.
 */
internal class RuntimeSelectActionBody(private val runtime: Runtime, private val actionProto: ActionProto) : () -> Value {
    override fun invoke(): Value {
        // Preamble and requirements run outside the try, so a return there propagates instead of
        // ending the action.
        runtime.runOp(actionProto.preamble)
        runtime.runOp(actionProto.requirements)
        return try {
            runtime.runOp(actionProto.updates)
            UnitValue
        } catch (e: EvalReturn) {
            e.value
        }
    }
}
