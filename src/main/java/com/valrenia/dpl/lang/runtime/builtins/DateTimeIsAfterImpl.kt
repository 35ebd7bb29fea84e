/*
 * Compares the first two date-times by instant; with orEquals set the test becomes not-before, so
 * equal instants also count as after.
 */
package com.valrenia.dpl.lang.runtime.builtins

import java.time.ZonedDateTime

internal object DateTimeIsAfterImpl : (List<ZonedDateTime>, Boolean) -> Boolean {
    override operator fun invoke(
        args: List<ZonedDateTime>,
        orEquals: Boolean,
    ): Boolean {
        val (thisVal, otherVal) = args
        return if (orEquals) !thisVal.isBefore(otherVal) else thisVal.isAfter(otherVal)
    }
}
