/*
 * Exposes Duration operations to the language as builtin values: plus, minus, toSeconds and
 * multiplyBy. Each BuiltinValue pairs an implementation that takes the raw argument list with a
 * FunctionType naming the receiver and parameter types. Implementations check each argument with a
 * safe cast and throw ArgumentRuntimeErrorException carrying the type of the first argument that
 * fails, so the receiver is always checked before the second argument.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.DurationType
import com.valrenia.dpl.lang.DurationValue
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.NumberType
import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.dpl.lang.runtime.BuiltinValue
import java.time.Duration

internal object DurationMethods {
    // Signature shared by plus and minus: (receiver: Duration, delta: Duration) -> Duration
    private fun changeType(name: String) =
        FunctionType(
            name,
            listOf(
                "receiver" to DurationType,
                "delta" to DurationType,
            ),
            DurationType,
            true,
        )
    /**
     * Shared body of plus and minus: the operation lambda gets the unwrapped java.time.Duration of
     * the receiver, then the delta, so minus computes receiver minus delta. For example, PT5M
     * minus PT2M gives PT3M.
     */
    private fun changeImpl(
        args: List<Value>,
        operation: (Duration, Duration) -> Duration,
    ): DurationValue {
        (args[0] as? DurationValue)?.let { first ->
            (args[1] as? DurationValue)?.let { second ->
                return DurationValue(operation(first.value, second.value))
            }
            throw ArgumentRuntimeErrorException("", listOf(args[1].type))
        }
        throw ArgumentRuntimeErrorException("", listOf(args[0].type))
    }
    private fun plusImpl(args: List<Value>) =
        changeImpl(args) { one, two -> one.plus(two) }
    private fun minusImpl(args: List<Value>) =
        changeImpl(args) { one, two -> one.minus(two) }
    /**
     * Duration.toSeconds drops the nanosecond part, so PT1.9S yields 1.
     */
    private fun toSecondsImpl(args: List<Value>) =
        (args[0] as? DurationValue)?.let { first -> NumberValue(first.value.toSeconds()) }
                ?: throw ArgumentRuntimeErrorException("toSeconds", listOf(args[0].type))
    /**
     * longValueExact throws ArithmeticException instead of rounding or wrapping a multiplier that
     * has a fraction or exceeds the long range, and multipliedBy also throws on overflow. For
     * example, PT90S multiplied by 2 gives PT3M.
     */
    private fun multiplyByImpl(args: List<Value>) =
        (args[0] as? DurationValue)?.let { first ->
            (args[1] as? NumberValue)?.let { second ->
                DurationValue(first.value.multipliedBy(second.value.longValueExact()))
            }
                ?: throw ArgumentRuntimeErrorException("multiplyBy", listOf(args[1].type))
        }
            ?: throw ArgumentRuntimeErrorException("multiplyBy", listOf(args[0].type))

    val minus = BuiltinValue(::minusImpl, changeType("minus"))

    val plus = BuiltinValue(::plusImpl, changeType("plus"))

    val toSeconds =
        BuiltinValue(
            ::toSecondsImpl,
            FunctionType(
                "toSeconds",
                listOf(
                    "receiver" to DurationType,
                ),
                NumberType,
                true,
            ),
        )

    private val multiplyByType =
        FunctionType(
            "multiplyBy",
            listOf(
                "receiver" to DurationType,
                "multiplier" to NumberType,
            ),
            DurationType,
            true,
        )

    val multiplyBy = BuiltinValue(::multiplyByImpl, multiplyByType)
}
