/*
 * Reports whether the first argument type is accepted as a period or a duration; any further
 * arguments are ignored and an empty list throws.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.DurationType
import com.valrenia.dpl.lang.PeriodType
import com.valrenia.dpl.lang.TypeOrTypeRef

internal object DateTimeChangeTypeAmountCheck : (List<TypeOrTypeRef>) -> Boolean {
    override operator fun invoke(args: List<TypeOrTypeRef>): Boolean {
        return when {
            PeriodType.accepts(args[0]) -> true
            DurationType.accepts(args[0]) -> true
            else -> false
        }
    }
}
