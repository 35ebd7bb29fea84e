/*
 * Accepts a call only when the receiver type is a ListType and the injected argument check also
 * accepts the argument types.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.Type

internal class WithAtTypeCheck(
    private val argTypeCheck: (List<Type>) -> Boolean,
) : (Type, List<Type>) -> Boolean {
    override fun invoke(
        receiver: Type,
        args: List<Type>,
    ): Boolean = receiver is ListType && argTypeCheck(args)
}
