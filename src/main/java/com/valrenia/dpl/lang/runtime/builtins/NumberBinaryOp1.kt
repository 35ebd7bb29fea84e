/*
 * Wraps a two-number function as a builtin called with a list: invoke requires the first two
 * arguments to be NumberValue and returns op applied to them.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException

class NumberBinaryOp1(private val name: String, private val op: (x: NumberValue, y: NumberValue) -> NumberValue) :
    (List<Value>) -> Value {
    override fun invoke(args: List<Value>): Value {
        val receiver = args[0] as? NumberValue
            ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
        // Runs only after the receiver passed its check, so a call with two bad arguments reports
        // only the first one's type.
        val other = args[1] as? NumberValue
            ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
        return op(receiver, other)
    }
}
