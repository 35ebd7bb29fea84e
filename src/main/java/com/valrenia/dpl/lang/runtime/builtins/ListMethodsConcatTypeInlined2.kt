/*
 * Applicability check for concat: any receiver type is accepted and argTypeCheck decides on the
 * argument types.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type

class ListMethodsConcatTypeInlined2(private val argTypeCheck: (List<Type>) -> Boolean) :
    (Type, List<Type>) -> Boolean {
    override fun invoke(
        receiver: Type,
        args: List<Type>,
    ): Boolean =
        receiver is Type && argTypeCheck.invoke(args)
}
