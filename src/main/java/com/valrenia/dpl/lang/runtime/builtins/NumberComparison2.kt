/*
 * Takes a value list, requires its first two entries to be numbers, and returns a BooleanValue
 * holding what operation reports for them; entries after the second are ignored.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.BooleanValue
import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException

class NumberComparison2(private val name: String, private val operation: (x: Value, y: Value) -> Boolean) :
    (List<Value>) -> BooleanValue {
    override fun invoke(args: List<Value>): BooleanValue {
        // A non-number receiver fails here before the second argument is examined, so only its
        // type is reported.
        val receiver = args[0] as? NumberValue
            ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
        val other = args[1] as? NumberValue
            ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
        return BooleanValue(value = operation(receiver, other))
    }
}
