/*
 * Accepts a call only when the receiver is a DateTimeType; because && short-circuits, the injected
 * argument check runs only for date-time receivers.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.DateTimeType
import com.valrenia.dpl.lang.Type

internal class DateTimeChangeTypeArgCheck(
    private val argTypeCheck: (args: List<Type>) -> Boolean,
) : (Type, List<Type>) -> Boolean {
    override operator fun invoke(
        type: Type,
        args: List<Type>,
    ): Boolean = type is DateTimeType && argTypeCheck(args)
}
