package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.Type

/**
 * The cast throws ClassCastException for a non-list receiver, so run the matching ListType check
 * first.
 */
class ListMethodsFirstLastTypeInlined1(
    private val method0ctor: (Type, List<Type>) -> FunctionType,
) : (Type, List<Type>) -> FunctionType {
    override fun invoke(
        receiver: Type,
        args: List<Type>,
    ): FunctionType = method0ctor((receiver as ListType), args)
}
