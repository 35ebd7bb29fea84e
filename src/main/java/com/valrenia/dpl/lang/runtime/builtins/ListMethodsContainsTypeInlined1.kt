package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

/**
 * Builds the contains signature by passing receiver and argument types straight to createFunctionType,
 * without narrowing the receiver.
 */
class ListMethodsContainsTypeInlined1(private val createFunctionType: (Type, List<Type>) -> FunctionType) :
    (Type, List<Type>) -> FunctionType {
    override fun invoke(
        receiver: Type,
        args: List<Type>,
    ): FunctionType = createFunctionType(receiver, args)
}
