/*
 * Accepts any receiver, since a non-null Type always passes the is-check, so only the injected
 * argument check decides.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type

internal class SizeTypeCheck2(
    private val argTypeCheck: (List<Type>) -> Boolean,
) : (Type, List<Type>) -> Boolean {
    override fun invoke(
        receiver: Type,
        args: List<Type>,
    ): Boolean = receiver is Type && argTypeCheck(args)
}
