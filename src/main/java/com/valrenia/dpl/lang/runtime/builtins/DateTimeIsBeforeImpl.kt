/*
 * Compares the first two date-times by instant; with orEquals set the test becomes not-after, so
 * equal instants also count as before.
 */
package com.valrenia.dpl.lang.runtime.builtins

import java.time.ZonedDateTime

internal object DateTimeIsBeforeImpl : (List<ZonedDateTime>, Boolean) -> Boolean {
    override operator fun invoke(
        args: List<ZonedDateTime>,
        orEquals: Boolean,
    ): Boolean {
        val (thisVal, otherVal) = args
        return if (orEquals) !thisVal.isAfter(otherVal) else thisVal.isBefore(otherVal)
    }
}
