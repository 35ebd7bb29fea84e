/*
 * Native implementations of Duration arithmetic and conversion over java.time.Duration. Each takes
 * the receiver in args[0] and any operand in args[1], checks their types, computes with Duration
 * and wraps the result in a new value. Plus and minus share changeImpl, which receives the
 * operation as a lambda. stdlibFunctions maps qualified names to the Native.create-wrapped
 * implementations.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.DurationValue
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl
import java.time.Duration

object DurationMethods {
    private fun multiplyByImpl(args: List<Value>): DurationValue {
        val receiver =
            (args[0] as? DurationValue)
                ?: throw ArgumentRuntimeErrorException("multiplyBy", listOf(args[0].type.resolved))
        val other =
            (args[1] as? NumberValue)
                ?: throw ArgumentRuntimeErrorException("multiplyBy", listOf(args[1].type.resolved))
        // longValueExact throws ArithmeticException unless the number fits a long exactly, and
        // multipliedBy throws on overflow; for example 90 seconds times 3 gives 270 seconds.
        val multipliedDuration: Duration = receiver.value.multipliedBy(other.value.longValueExact())

        return DurationValue(multipliedDuration)
    }

    private fun changeImpl(
        args: List<Value>,
        apply: (Duration, Duration) -> Duration,
    ): DurationValue {
        val receiver =
            (args[0] as? DurationValue)
                ?: throw ArgumentRuntimeErrorException("", listOf(args[0].type.resolved))
        val other =
            (args[1] as? DurationValue)
                ?: throw ArgumentRuntimeErrorException("", listOf(args[1].type.resolved))
        // For plus, 1 minute and 30 seconds give 90 seconds; minus on the same pair gives 30
        // seconds.
        val changedDuration = apply(receiver.value, other.value)

        return DurationValue(changedDuration)
    }

    private fun plusImpl(args: List<Value>): DurationValue {
        return changeImpl(args) { receiver, other ->
            receiver.plus(other)
        }
    }

    private fun minusImpl(args: List<Value>): DurationValue {
        return changeImpl(args) { receiver, other ->
            receiver.minus(other)
        }
    }

    private fun toSecondsImpl(args: List<Value>): NumberValue {
        val receiver =
            (args[0] as? DurationValue)
                ?: throw ArgumentRuntimeErrorException("toSeconds", listOf(args[0].type.resolved))
        // toSeconds drops the fractional part, so 1.5 seconds yields 1.
        return NumberValue(receiver.value.toSeconds())
    }

    val stdlibFunctions: Map<String, NativeImpl> =
        mapOf(
            "/Duration::lang/datetime/toSeconds" to ::toSecondsImpl,
            "/Duration::lang/datetime/plus" to ::plusImpl,
            "/Duration::lang/datetime/minus" to ::minusImpl,
            "/Duration::lang/datetime/multiplyBy" to ::multiplyByImpl,
        ).mapValues { Native.create(it.value) }
}
