/*
 * Provides native implementations of Text comparison, concatenation and length, keyed by qualified
 * stdlib names. Two factory helpers wrap a Kotlin string operation in a closure that type-checks
 * both arguments as TextValue and returns a TextValue or a BooleanValue. Each closure is then
 * passed to Native.create in the exported map.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl

object TextMethods {
    /**
     * args[0] is the receiver and args[1] the operand; a list shorter than two throws
     * IndexOutOfBoundsException before any type check, and a wrong type reports this name.
     */
    private fun binaryOp(name: String, op: (String, String) -> String): (List<Value>) -> Value = { args: List<Value> ->
        val receiver = checkType<TextValue>(name, args[0])
        val other = checkType<TextValue>(name, args[1])
        TextValue(op(receiver.value, other.value))
    }

    private fun comparison(name: String, op: (String, String) -> Boolean): (List<Value>) -> Value =
        { args: List<Value> ->
            val receiver = checkType<TextValue>(name, args[0])
            val other = checkType<TextValue>(name, args[1])
            BooleanValue(op(receiver.value, other.value))
        }

    private val plus = binaryOp("plus") { a, b -> a + b }
    /**
     * Kotlin String comparison orders by UTF-16 code units, not locale, so "B" < "a" is true.
     */
    private val lt = comparison("lessThan") { a, b -> a < b }
    private val gt = comparison("greaterThan") { a, b -> a > b }
    private val lte = comparison("lessThanOrEqual") { a, b -> a <= b }
    private val gte = comparison("greaterThanOrEqual") { a, b -> a >= b }
    /**
     * single() throws unless exactly one argument is given; length counts UTF-16 chars, so a
     * character outside the BMP counts as 2.
     */
    private fun lengthImpl(args: List<Value>) = NumberValue(checkType<TextValue>("text", args.single()).value.length)

    val stdlibFunctions: Map<String, NativeImpl> = mapOf(
        "/Text::lang/core/greaterThan" to Native.create(gt),
        "/Text::lang/core/greaterThanOrEqual" to Native.create(gte),
        "/Text::lang/core/lessThan" to Native.create(lt),
        "/Text::lang/core/lessThanOrEqual" to Native.create(lte),
        "/Text::lang/core/plus" to Native.create(plus),
        "/Text::lang/core/length" to Native.create(::lengthImpl),
    )
}
