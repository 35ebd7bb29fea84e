/*
 * Every receiver type is allowed, leaving acceptance to argTypeCheck evaluated on the argument
 * types.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type

internal class MatchTypeArgCheck6(val argTypeCheck: (List<Type>) -> Boolean) : (Type, List<Type>) -> Boolean {
    override fun invoke(receiver: Type, args: List<Type>): Boolean = (receiver is Type) && argTypeCheck(args)
}
