package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.NumberValue
import java.math.BigDecimal

/**
 * Extracts the decimal value of a number.
 */
internal object NumberValueToDecimal : (NumberValue) -> BigDecimal {
    /**
     * Returns the stored BigDecimal as is, with no rounding or scale change.
     */
    override fun invoke(number: NumberValue) = number.value
}
