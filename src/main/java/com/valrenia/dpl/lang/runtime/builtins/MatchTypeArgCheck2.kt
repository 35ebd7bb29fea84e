/*
 * Any receiver type passes, so the check's outcome is whatever argTypeCheck returns for the
 * arguments.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type

internal class MatchTypeArgCheck2(val argTypeCheck: (List<Type>) -> Boolean) : (Type, List<Type>) -> Boolean {
    override fun invoke(receiver: Type, args: List<Type>): Boolean = receiver is Type && argTypeCheck(args)
}
