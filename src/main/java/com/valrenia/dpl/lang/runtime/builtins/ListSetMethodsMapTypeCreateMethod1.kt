package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

/**
 * Passes receiver and args unchanged to createFunctionType; adds no checks, so any validation lives in
 * the wrapped constructor.
 */
class ListSetMethodsMapTypeCreateMethod1(private val createFunctionType: (Type, List<Type>) -> FunctionType) : Function2<Type, List<Type>, FunctionType> {
    override fun invoke(receiver: Type, args: List<Type>): FunctionType {
        return createFunctionType(receiver, args)
    }
}
