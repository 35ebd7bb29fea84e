/*
 * Adapts a date-time-specific signature builder so it takes any Type by casting the receiver; a
 * receiver that is not a DateTimeType throws ClassCastException.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.DateTimeType
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

internal class DateTimeChangeTypeMethod(
    private val method: (type: DateTimeType, args: List<Type>) -> FunctionType,
) : (Type, List<Type>) -> FunctionType {
    override operator fun invoke(
        type: Type,
        args: List<Type>,
    ): FunctionType = method(type as DateTimeType, args)
}
