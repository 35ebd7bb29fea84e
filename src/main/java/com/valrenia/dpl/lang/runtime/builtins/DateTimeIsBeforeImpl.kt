package com.valrenia.dpl.lang.runtime.builtins

import java.time.ZonedDateTime

internal object DateTimeIsBeforeImpl : (List<ZonedDateTime>, Boolean) -> Boolean {
    override operator fun invoke(
        args: List<ZonedDateTime>,
        orEquals: Boolean,
    ): Boolean {
        val (val1, val2) = args
        // With orEquals, equal instants count as before; comparison is by instant, ignoring zone.
        return if (orEquals) !val1.isAfter(val2) else val1.isBefore(val2)
    }
}
