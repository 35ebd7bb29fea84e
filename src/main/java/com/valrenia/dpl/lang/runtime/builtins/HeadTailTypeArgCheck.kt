/*
 * Accepts a call only when the receiver is a ListType; otherwise && short-circuits and
 * argTypeCheck never sees the argument types.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.Type

internal class HeadTailTypeArgCheck(val argTypeCheck: (List<Type>) -> Boolean) : (Type, List<Type>) -> Boolean {
    override fun invoke(
        receiver: Type,
        args: List<Type>,
    ): Boolean = (receiver is ListType) && argTypeCheck(args)
}
