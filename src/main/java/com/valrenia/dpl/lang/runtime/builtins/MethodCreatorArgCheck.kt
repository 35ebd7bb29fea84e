package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type

class MethodCreatorArgCheck(
    private val argTypeCheck: (List<Type>) -> Boolean,
) : (Type, List<Type>) -> Boolean {
    override fun invoke(p1: Type, p2: List<Type>): Boolean {
        // The receiver check always holds for a non-null Type, so only the argument types decide
        // the result.
        return p1 is Type && argTypeCheck(p2)
    }
}
