/*
 * Turns a two-value predicate into a callable that accepts only number arguments and returns the
 * predicate's result boxed as a boolean value.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.BooleanValue
import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException

class NumberMethodsComparison5(
    private val name: String,
    private val operation: (Value, Value) -> Boolean,
) : (List<Value>) -> BooleanValue {
    /**
     * Needs at least two arguments: indexing fails on fewer, and any beyond the second are
     * ignored.
     */
    override fun invoke(args: List<Value>): BooleanValue {
        val receiver = args[0] as? NumberValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
        val other = args[1] as? NumberValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))

        return BooleanValue(operation(receiver, other))
    }
}
