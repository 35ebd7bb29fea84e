/*
 * Wraps an argument-type predicate as a receiver-plus-arguments check; the receiver test always
 * holds for a non-null Type, so argTypeCheck(args) decides.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type

internal class MatchTypeThirdArgCheck(private val argTypeCheck: (List<Type>) -> Boolean) :
    Function2<Type, List<Type>, Boolean> {
    override operator fun invoke(receiver: Type, args: List<Type>) =
        receiver is Type && argTypeCheck(args)
}
