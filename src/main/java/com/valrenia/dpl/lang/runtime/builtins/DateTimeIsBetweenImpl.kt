/*
 * Checks whether the first date-time lies between the second and third by instant; orEquals makes
 * both bounds inclusive, and reversed bounds never match.
 */
package com.valrenia.dpl.lang.runtime.builtins

import java.time.ZonedDateTime

internal object DateTimeIsBetweenImpl : (List<ZonedDateTime>, Boolean) -> Boolean {
    override operator fun invoke(
        args: List<ZonedDateTime>,
        orEquals: Boolean,
    ): Boolean {
        val (thisVal, fromVal, toVal) = args
        return if (orEquals) !thisVal.isBefore(fromVal) && !thisVal.isAfter(toVal) else thisVal.isAfter(fromVal) && thisVal.isBefore(toVal)
    }
}
