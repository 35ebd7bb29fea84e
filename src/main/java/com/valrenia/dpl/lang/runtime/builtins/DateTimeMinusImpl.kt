/*
 * Subtracts a period or duration through ZonedDateTime.minus, returning a new value; java.time
 * throws when the amount's units are unsupported.
 */
package com.valrenia.dpl.lang.runtime.builtins

import java.time.ZonedDateTime
import java.time.temporal.TemporalAmount

internal object DateTimeMinusImpl : (ZonedDateTime, TemporalAmount) -> ZonedDateTime {
    override operator fun invoke(
        lhs: ZonedDateTime,
        rhs: TemporalAmount,
    ): ZonedDateTime = lhs.minus(rhs)
}
