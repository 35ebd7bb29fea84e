/*
 * Turns op into a builtin called with a list of values, where positions 0 and 1 must both be
 * NumberValue; any further arguments are ignored.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException

class NumberBinaryOp2(private val name: String, private val op: (x: NumberValue, y: NumberValue) -> NumberValue) :
    (List<Value>) -> Value {
    override fun invoke(args: List<Value>): Value {
        // A failed cast raises the error with this builtin's name and the offending value's type.
        val receiver = args[0] as? NumberValue
            ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
        val other = args[1] as? NumberValue
            ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
        return op(receiver, other)
    }
}
