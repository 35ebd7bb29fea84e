/*
 * Turns a predicate into a numeric comparison builtin: both arguments are cast to NumberValue or
 * rejected by name, and the Boolean outcome is wrapped for the runtime.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.BooleanValue
import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException

class NumberComparison3(private val name: String, private val operation: (x: Value, y: Value) -> Boolean) :
    (List<Value>) -> BooleanValue {
    override fun invoke(args: List<Value>): BooleanValue {
        val receiver = args[0] as? NumberValue
            ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
        val other = args[1] as? NumberValue
            ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
        // The plain Boolean from operation is wrapped here, so callers always get a BooleanValue
        // rather than a raw Boolean.
        return BooleanValue(value = operation(receiver, other))
    }
}
