/*
 * Yields argTypeCheck's verdict on the argument types; the receiver type plays no part in the
 * result.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type

internal class FilterTypeArgCheck2(private val argTypeCheck: (List<Type>) -> Boolean) : (Type, List<Type>) -> Boolean {
    override fun invoke(receiver: Type, args: List<Type>): Boolean = receiver is Type && argTypeCheck(args)
}
