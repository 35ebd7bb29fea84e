package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

/**
 * Builds the filter signature by passing receiver and argument types straight to createFunctionType,
 * without narrowing the receiver.
 */
class ListMethodsFilterTypeInlined1(private val createFunctionType: (Type, List<Type>) -> FunctionType) :
    (Type, List<Type>) -> FunctionType {
    override fun invoke(
        receiver: Type,
        args: List<Type>,
    ): FunctionType = createFunctionType(receiver, args)
}
