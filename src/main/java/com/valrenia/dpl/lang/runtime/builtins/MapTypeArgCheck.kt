/*
 * Accepts every receiver type, so only argTypeCheck on the argument types decides the result.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type

internal class MapTypeArgCheck(val argTypeCheck: (List<Type>) -> Boolean) : (Type, List<Type>) -> Boolean {
    override fun invoke(receiver: Type, args: List<Type>): Boolean = (receiver is Type) && argTypeCheck(args)
}
