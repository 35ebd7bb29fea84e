/*
 * Exposes op as a function over a value list: receiver and other are each cast to NumberValue, and
 * the result is whatever op returns.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException

class NumberBinaryOp5(private val name: String, private val op: (x: NumberValue, y: NumberValue) -> NumberValue) :
    (List<Value>) -> Value {
    override fun invoke(args: List<Value>): Value {
        val receiver = args[0] as? NumberValue
            ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
        // Checked second, so an error here means the receiver was already confirmed to be a
        // number.
        val other = args[1] as? NumberValue
            ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
        return op(receiver, other)
    }
}
