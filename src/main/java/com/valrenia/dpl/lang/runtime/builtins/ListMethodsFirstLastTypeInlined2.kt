/*
 * Applicability check for first/last that accepts only ListType receivers.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.Type

class ListMethodsFirstLastTypeInlined2(
    private val argTypeCheck: (List<Type>) -> Boolean,
) : (Type, List<Type>) -> Boolean {
    /**
     * Both must hold: a non-list receiver gives false without calling argTypeCheck.
     */
    override fun invoke(
        receiver: Type,
        args: List<Type>,
    ): Boolean = receiver is ListType && argTypeCheck.invoke(args)
}
