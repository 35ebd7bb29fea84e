/*
 * Implements the core Number methods as native functions, keyed by their qualified method paths in
 * stdlibFunctions. Each function takes the raw argument list, with the receiver in args[0] and any
 * operand in args[1]. The arithmetic and comparison entries are built by binaryOp and comparison.
 * These check both arguments through number before running the operation. A non-number argument
 * raises ArgumentRuntimeErrorException with the method name and that argument's resolved type.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl
import java.math.RoundingMode

object NumberMethods {
    private val plus = binaryOp("plus") { a, b -> a.add(b) }

    private val minus = binaryOp("minus") { a, b -> a.subtract(b) }

    private val multiplyBy = binaryOp("multiplyBy") { a, b -> a.multiply(b) }

    private val divideBy = binaryOp("divideBy") { a, b -> a.divide(b) }

    private val remainder = binaryOp("remainder") { a, b -> a.remainder(b) }

    /**
     * Comparisons use the underlying value's compareTo, so scale is ignored: 2.0 and 2.00 compare
     * equal, and lessThanOrEqual gives true for them.
     */
    private val lt = comparison("lessThan") { a, b -> a.value < b.value }

    private val gt = comparison("greaterThan") { a, b -> a.value > b.value }

    private val lte = comparison("lessThanOrEqual") { a, b -> a.value <= b.value }

    private val gte = comparison("greaterThanOrEqual") { a, b -> a.value >= b.value }

    /**
     * Reads only args[0]; any further arguments are ignored.
     */
    private val negative: (List<Value>) -> Value = { args -> number("negative", args[0]).negate() }

    val stdlibFunctions: Map<String, NativeImpl> =
        mapOf(
            "/Number::lang/core/isInteger" to Native.create { args -> isIntegerImpl(args) },
            "/Number::lang/core/greaterThan" to Native.create { args -> gt(args) },
            "/Number::lang/core/greaterThanOrEqual" to Native.create { args -> gte(args) },
            "/Number::lang/core/lessThan" to Native.create { args -> lt(args) },
            "/Number::lang/core/lessThanOrEqual" to Native.create { args -> lte(args) },
            "/Number::lang/core/negative" to Native.create { args -> negative(args) },
            "/Number::lang/core/plus" to Native.create { args -> plus(args) },
            "/Number::lang/core/minus" to Native.create { args -> minus(args) },
            "/Number::lang/core/divideBy" to Native.create { args -> divideBy(args) },
            "/Number::lang/core/multiplyBy" to Native.create { args -> multiplyBy(args) },
            "/Number::lang/core/remainder" to Native.create { args -> remainder(args) },
            "/Number::lang/core/roundTo" to Native.create { args -> roundToImpl(args) },
        )

    /**
     * Same path as the plus key in stdlibFunctions.
     */
    const val plusMethod = "/Number::lang/core/plus"

    const val lessThanMethod = "/Number::lang/core/lessThan"

    // Returns the value as a number, or reports the argument's actual type under the method name.
    private fun number(
        name: String,
        value: Value,
    ): NumberValue = value as? NumberValue ?: throw ArgumentRuntimeErrorException(name, listOf(value.type.resolved))

    private fun isIntegerImpl(args: List<Value>): BooleanValue {
        // single() throws unless exactly one argument is passed.
        val self = number("isInteger", args.single())
        // Trailing zeros are removed before the scale is checked. So 5.00 (scale 2) becomes 5
        // (scale 0) and gives true, and 1E+1 has scale -1 and also gives true. 2.5 keeps scale 1
        // and gives false.
        val isInteger = self.value.stripTrailingZeros().scale() <= 0
        return BooleanValue(isInteger)
    }

    private fun roundToImpl(args: List<Value>): NumberValue {
        val self = number("roundTo", args[0])
        // intValueExact throws ArithmeticException for a fractional count such as 2.5, or one
        // outside the Int range.
        val decimalPlaces = number("roundTo", args[1]).value.intValueExact()
        // HALF_UP rounds ties away from zero: 2.345 to 2 places gives 2.35, and -2.5 to 0 gives
        // -3. A negative count rounds left of the point, so 125 to -1 gives 1.3E+2.
        val rounded = self.value.setScale(decimalPlaces, RoundingMode.HALF_UP)
        return NumberValue(rounded)
    }

    /**
     * Checks args[0] before args[1], so if both are non-numbers, the receiver's type is the one
     * reported.
     */
    private fun binaryOp(
        name: String,
        op: (NumberValue, NumberValue) -> NumberValue,
    ): (List<Value>) -> Value =
        { args ->
            op(number(name, args[0]), number(name, args[1]))
        }

    private fun comparison(
        name: String,
        op: (NumberValue, NumberValue) -> Boolean,
    ): (List<Value>) -> BooleanValue =
        { args ->
            BooleanValue(op(number(name, args[0]), number(name, args[1])))
        }
}
