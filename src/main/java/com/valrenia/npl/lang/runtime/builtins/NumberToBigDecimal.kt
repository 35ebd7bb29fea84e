/*
 * Unwraps a NumberValue to its BigDecimal, giving the conversion as a reusable function object.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.NumberValue
import java.math.BigDecimal

internal object NumberToBigDecimal : Function1<NumberValue, BigDecimal> {
    override fun invoke(value: NumberValue): BigDecimal = value.value
}
