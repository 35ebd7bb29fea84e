/*
 * Defines the language's built-in number functions as BuiltinValue objects, each pairing an
 * implementation over a list of argument Values with a FunctionType giving its name, parameters
 * and result type. Each implementation checks its arguments at run time, receiver first. It throws
 * ArgumentRuntimeErrorException carrying the function name and the type of the non-number
 * argument. Arithmetic and ordering functions come from two private factories, binaryOp and
 * comparison, so each differs only in its name and lambda.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.BooleanType
import com.valrenia.dpl.lang.BooleanValue
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.NumberType
import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.dpl.lang.runtime.BuiltinValue
import java.math.RoundingMode

object NumberMethods {
    /**
     * Object properties initialise in textual order, so each FunctionType must sit above the
     * BuiltinValue that reads it, or that BuiltinValue would receive null.
     */
    private val isIntegerType =
        FunctionType(
            "isInteger",
            parameters = listOf("receiver" to NumberType),
            returnType = BooleanType,
            isPositional = true,
        )

    private fun isIntegerImpl(
        args: List<Value>,
    ): BooleanValue {
        // single() throws a library exception, not ArgumentRuntimeErrorException, when the list
        // does not hold exactly one argument.
        val arg = args.single()

        if (arg is NumberValue) {
            // A number is integral when no fractional digits remain after dropping trailing zeros
            val result = arg.value.stripTrailingZeros().scale() <= 0

            // For example 5.00 strips to 5 with scale 0 and gives true, 2.50 strips to 2.5 with
            // scale 1 and gives false, and 1E+2 has scale -2, also true.
            return BooleanValue(result)
        } else {
            throw ArgumentRuntimeErrorException("isInteger", listOf(arg.type))
        }
    }

    val isInteger =
        BuiltinValue(
            function = ::isIntegerImpl,
            functionType = isIntegerType,
        )

    private val roundToType =
        FunctionType(
            "roundTo",
            parameters = listOf("receiver" to NumberType, "roundTo" to NumberType),
            returnType = NumberType,
            isPositional = true,
        )

    private fun roundToImpl(
        args: List<Value>,
    ): NumberValue {
        val receiver = args[0]

        if (receiver is NumberValue) {
            val digits = args[1]
            if (digits is NumberValue) {
                // intValueExact throws ArithmeticException when the digit count has a fractional
                // part or does not fit in an Int, so 2.5 is rejected rather than truncated.
                val scaleAmount = digits.value.intValueExact()
                // HALF_UP rounds ties away from zero: 2.345 to 2 digits gives 2.35 and -2.345
                // gives -2.35. A negative count rounds left of the point, so 1234 to -2 gives
                // 1.2E+3, and a larger scale pads zeros, 1.5 to 3 giving 1.500.
                val result = receiver.value.setScale(scaleAmount, RoundingMode.HALF_UP)

                return NumberValue(result)
            } else {
                throw ArgumentRuntimeErrorException("roundTo", listOf(digits.type))
            }
        } else {
            throw ArgumentRuntimeErrorException("roundTo", listOf(receiver.type))
        }
    }

    val roundTo =
        BuiltinValue(
            function = ::roundToImpl,
            functionType = roundToType,
        )

    /**
     * The string is the name used in errors and the FunctionType, and it differs from the property
     * name for times and divide.
     */
    val plus = binaryOp("plus") { a, b -> a.add(b) }

    val minus = binaryOp("minus") { a, b -> a.subtract(b) }

    val times = binaryOp("multiplyBy") { a, b -> a.multiply(b) }

    val divide = binaryOp("divideBy") { a, b -> a.divide(b) }

    val remainder = binaryOp("remainder") { a, b -> a.remainder(b) }

    /**
     * The lambda destructures only the first argument, so any further arguments are ignored rather
     * than rejected.
     */
    val negative =
        BuiltinValue(
            function = { (value) ->
                if (value is NumberValue) {
                    value.negate()
                } else {
                    throw ArgumentRuntimeErrorException("negative", listOf(value.type))
                }
            },
            functionType =
                FunctionType(
                    "negative",
                    parameters = listOf("receiver" to NumberType),
                    returnType = NumberType,
                    isPositional = true,
                ),
        )

    /**
     * Comparisons use BigDecimal ordering, which ignores scale, so 2.0 and 2.00 count as equal for
     * lessThanOrEqual and greaterThanOrEqual.
     */
    val lt = comparison("lessThan") { a, b -> a.value < b.value }

    val gt = comparison("greaterThan") { a, b -> a.value > b.value }

    val lte = comparison("lessThanOrEqual") { a, b -> a.value <= b.value }

    val gte = comparison("greaterThanOrEqual") { a, b -> a.value >= b.value }

    /**
     * The receiver is checked before other, so when both are non-numbers only the receiver's type
     * is reported. The op lambda receives the whole NumberValues and builds the result value
     * itself.
     */
    private fun binaryOp(
        name: String,
        op: (a: NumberValue, b: NumberValue) -> NumberValue,
    ): BuiltinValue =
        BuiltinValue(
            function = { args ->
                val receiver = args[0]
                if (receiver is NumberValue) {
                    val other = args[1]
                    if (other is NumberValue) {
                        op(receiver, other)
                    } else {
                        throw ArgumentRuntimeErrorException(name, listOf(other.type))
                    }
                } else {
                    throw ArgumentRuntimeErrorException(name, listOf(receiver.type))
                }
            },
            functionType =
                FunctionType(
                    name,
                    parameters = listOf("receiver" to NumberType, "other" to NumberType),
                    returnType = NumberType,
                    isPositional = true,
                ),
        )

    /**
     * Checks arguments the same way as binaryOp, but wraps the lambda's Boolean in a BooleanValue
     * and declares BooleanType as the return type.
     */
    private fun comparison(
        name: String,
        op: (a: NumberValue, b: NumberValue) -> Boolean,
    ): BuiltinValue =
        BuiltinValue(
            function = { args ->
                val receiver = args[0]
                if (receiver is NumberValue) {
                    val other = args[1]
                    if (other is NumberValue) {
                        BooleanValue(op(receiver, other))
                    } else {
                        throw ArgumentRuntimeErrorException(name, listOf(other.type))
                    }
                } else {
                    throw ArgumentRuntimeErrorException(name, listOf(receiver.type))
                }
            },
            functionType =
                FunctionType(
                    name,
                    parameters = listOf("receiver" to NumberType, "other" to NumberType),
                    returnType = BooleanType,
                    isPositional = true,
                ),
        )
}
