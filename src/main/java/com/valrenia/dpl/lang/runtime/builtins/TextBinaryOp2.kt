/*
 * Adapts any two-string function into a runtime builtin that unwraps two text arguments, applies
 * the function, and wraps the returned string as a new text value.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.TextValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException

class TextBinaryOp2(
    private val name: String,
    private val op: (String, String) -> String,
) : (List<Value>) -> Value {
    override fun invoke(args: List<Value>): Value {
        // Arguments are checked in order, so a bad first argument is reported before the second is
        // examined.
        val receiver =
            (args[0] as? TextValue)
                ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
        val other =
            (args[1] as? TextValue)
                ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
        return TextValue(op(receiver.value, other.value))
    }
}
