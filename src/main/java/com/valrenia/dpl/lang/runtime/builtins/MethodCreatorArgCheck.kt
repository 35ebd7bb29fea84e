/*
 * Wraps an argument-type predicate as a receiver-and-arguments check whose answer depends only on
 * the argument types.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type

class MethodCreatorArgCheck(
    private val argTypeCheck: (List<Type>) -> Boolean,
) : (Type, List<Type>) -> Boolean {
    override fun invoke(receiver: Type, args: List<Type>): Boolean {
        return receiver is Type && argTypeCheck(args)
    }
}
