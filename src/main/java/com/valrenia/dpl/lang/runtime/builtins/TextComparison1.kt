/*
 * Wraps a string predicate as a builtin over runtime values, checking that both operands are text
 * before applying it.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.BooleanValue
import com.valrenia.dpl.lang.TextValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException

class TextComparison1(private val name: String, private val op: (String, String) -> Boolean) :
    (List<Value>) -> BooleanValue {
    override fun invoke(args: List<Value>): BooleanValue {
        // Only the first bad operand is reported, and any arguments after the second are ignored.
        val a = args[0] as? TextValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
        val b = args[1] as? TextValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
        return BooleanValue(op(a.value, b.value))
    }
}
