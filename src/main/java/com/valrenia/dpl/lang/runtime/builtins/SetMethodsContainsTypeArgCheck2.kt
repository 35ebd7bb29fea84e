/*
 * Wraps an argument-type check as a receiver-and-arguments predicate whose answer comes from that
 * check on the argument types.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type

private class SetMethodsContainsTypeArgCheck2(
    private val argTypeCheck: (List<Type>) -> Boolean,
) : (Type, List<Type>) -> Boolean {
    override fun invoke(receiver: Type, args: List<Type>): Boolean = receiver is Type && argTypeCheck(args)
}
