/*
 * Provides the period builtins multiplyBy, plus and minus, each a BuiltinValue that pairs an
 * implementation over a positional argument list with a FunctionType signature. plus and minus
 * share one signature and one implementation that checks both arguments are periods, applies the
 * operation and normalizes the result. A wrong argument type raises ArgumentRuntimeErrorException
 * naming the builtin and that argument's type.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.NumberType
import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.PeriodType
import com.valrenia.dpl.lang.PeriodValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.dpl.lang.runtime.BuiltinValue
import java.time.Period

object PeriodMethods {

    private val multiplyByType =
        FunctionType(
            "multiplyBy",
            listOf(
                "receiver" to PeriodType,
                "multiplier" to NumberType,
            ),
            PeriodType,
            true,
        )

    val multiplyBy = BuiltinValue(::multiplyByImpl, multiplyByType)
    val minus = BuiltinValue(::minusImpl, changeType("minus"))
    val plus = BuiltinValue(::plusImpl, changeType("plus"))

    private fun multiplyByImpl(args: List<Value>): PeriodValue {
        // The multiplier must convert exactly to an Int, or intValueExact throws. Unlike plus and
        // minus, the product is not normalized, so P10M times 2 stays P20M.
        return when (args[0]) {
            is PeriodValue ->
                when (args[1]) {
                    is NumberValue -> PeriodValue((args[0] as PeriodValue).value.multipliedBy((args[1] as NumberValue).value.intValueExact()))
                    else -> throw ArgumentRuntimeErrorException("multiplyBy", listOf(args[1].type))
                }
            else -> throw ArgumentRuntimeErrorException("multiplyBy", listOf(args[0].type))
        }
    }

    /**
     * plus and minus share this signature, in which both receiver and delta are periods.
     */
    private fun changeType(name: String) =
        FunctionType(
            name,
            listOf(
                "receiver" to PeriodType,
                "delta" to PeriodType,
            ),
            PeriodType,
            true,
        )

    private fun changeImpl(
        name: String,
        args: List<Value>,
        apply: (Period, Period) -> Period,
    ): PeriodValue {
        // normalized folds months into years but leaves days alone: P1Y11M plus P2M gives P1Y13M,
        // which becomes P2Y1M, and P1Y minus P2M becomes P10M.
        return when (args[0]) {
            is PeriodValue ->
                when (args[1]) {
                    is PeriodValue -> PeriodValue(apply((args[0] as PeriodValue).value, (args[1] as PeriodValue).value).normalized())
                    else -> throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
                }
            else -> throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
        }
    }

    private fun plusImpl(args: List<Value>): PeriodValue {
        return changeImpl("plus", args) { start, delta -> start.plus(delta) }
    }

    private fun minusImpl(args: List<Value>): PeriodValue {
        return changeImpl("minus", args) { start, delta -> start.minus(delta) }
    }
}
