/*
 * Accepts any receiver type, so the result rests on argTypeCheck applied to the argument types.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type

internal class ForEachTypeArgCheck(val argTypeCheck: (List<Type>) -> Boolean) : (Type, List<Type>) -> Boolean {
    override fun invoke(receiver: Type, args: List<Type>): Boolean = receiver is Type && argTypeCheck(args)
}
