/*
 * Provides Period arithmetic built-ins, addition, subtraction and multiplication by a number, as
 * native functions registered by qualified name. Addition and subtraction share a helper that
 * checks both operands are periods and normalizes the result, while multiplication checks for a
 * period and a number.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.PeriodValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl
import java.time.Period

object PeriodMethods {
    private fun multiplyByImpl(args: List<Value>): PeriodValue {
        val receiver =
            args[0] as? PeriodValue
                ?: throw ArgumentRuntimeErrorException("multiplyBy", listOf(args[0].type.resolved))

        val other =
            args[1] as? NumberValue
                ?: throw ArgumentRuntimeErrorException("multiplyBy", listOf(args[1].type.resolved))

        // intValueExact throws ArithmeticException when the number has a fractional part or lies
        // outside the int range. The result is not normalized, so P10M multiplied by 2 stays P20M.
        val multipliedPeriod = receiver.value.multipliedBy(other.value.intValueExact())

        return PeriodValue(multipliedPeriod)
    }

    /**
     * operation receives the two raw Periods, with the receiver first, and its result is
     * normalized before wrapping. A type mismatch reports an empty function name.
     */
    private fun changeImpl(
        args: List<Value>,
        operation: (receiver: Period, other: Period) -> Period,
    ): PeriodValue {
        val receiver =
            args[0] as? PeriodValue
                ?: throw ArgumentRuntimeErrorException("", listOf(args[0].type.resolved))

        val other =
            args[1] as? PeriodValue
                ?: throw ArgumentRuntimeErrorException("", listOf(args[1].type.resolved))

        // normalized folds months into years and leaves days alone. For example, P1Y10M plus P3M
        // gives P1Y13M, which becomes P2Y1M, and P1Y minus P2M gives P1Y-2M, which becomes P10M.
        val changedPeriod = operation(receiver.value, other.value).normalized()

        return PeriodValue(changedPeriod)
    }

    private fun plusImpl(args: List<Value>) =
        changeImpl(args) { receiver, other ->
            receiver.plus(other)
        }

    private fun minusImpl(args: List<Value>) =
        changeImpl(args) { receiver, other ->
            receiver.minus(other)
        }

    /**
     * Method references are passed directly, so each implementation receives the full argument
     * list, receiver included.
     */
    val stdlibFunctions: Map<String, NativeImpl> =
        mapOf(
            "/Period::lang/datetime/plus" to Native.create(::plusImpl),
            "/Period::lang/datetime/minus" to Native.create(::minusImpl),
            "/Period::lang/datetime/multiplyBy" to Native.create(::multiplyByImpl),
        )
}
