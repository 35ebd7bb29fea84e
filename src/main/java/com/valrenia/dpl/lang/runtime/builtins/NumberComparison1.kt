/*
 * Adapts a two-argument predicate into a builtin that checks both arguments are NumberValue,
 * passes them to operation, and wraps the Boolean answer in a BooleanValue.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.BooleanValue
import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException

class NumberComparison1(private val name: String, private val operation: (x: Value, y: Value) -> Boolean) :
    (List<Value>) -> BooleanValue {
    override fun invoke(args: List<Value>): BooleanValue {
        val receiver = args[0] as? NumberValue
            ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
        val other = args[1] as? NumberValue
            ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
        // operation is typed to take any Value, but the casts above mean it only receives numbers
        // here.
        return BooleanValue(value = operation(receiver, other))
    }
}
