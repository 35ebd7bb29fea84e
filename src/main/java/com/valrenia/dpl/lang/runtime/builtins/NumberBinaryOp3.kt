/*
 * Validates two numeric arguments and hands them to the supplied op, returning its NumberValue
 * result unchanged to the caller of this builtin.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException

class NumberBinaryOp3(private val name: String, private val op: (x: NumberValue, y: NumberValue) -> NumberValue) :
    (List<Value>) -> Value {
    override fun invoke(args: List<Value>): Value {
        val receiver = args[0] as? NumberValue
            ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
        // Reached only when the receiver is a number; a number followed by a non-number reports
        // just the second argument's type.
        val other = args[1] as? NumberValue
            ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
        return op(receiver, other)
    }
}
