package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

/**
 * Builds the forEach signature by passing receiver and argument types straight to createFunctionType,
 * without checking or narrowing either.
 */
class ListMethodsForEachTypeInlined1(
    private val createFunctionType: (Type, List<Type>) -> FunctionType,
) : (Type, List<Type>) -> FunctionType {
    override fun invoke(
        receiver: Type,
        args: List<Type>,
    ): FunctionType = createFunctionType(receiver, args)
}
