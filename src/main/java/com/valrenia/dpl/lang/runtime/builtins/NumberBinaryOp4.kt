/*
 * Checks that the list's first two entries are numbers, then returns op applied to them; arguments
 * are read by index, so a call needs at least two.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException

class NumberBinaryOp4(private val name: String, private val op: (x: NumberValue, y: NumberValue) -> NumberValue) :
    (List<Value>) -> Value {
    override fun invoke(args: List<Value>): Value {
        // The safe cast yields null for a non-number, which the elvis turns into the argument
        // error for this name.
        val receiver = args[0] as? NumberValue
            ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
        val other = args[1] as? NumberValue
            ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
        return op(receiver, other)
    }
}
