package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

/**
 * Passes receiver and args unchanged to method0ctor; adds no checks, so any validation lives in
 * the wrapped constructor.
 */
class ListSetMethodsMatchTypeCreateMethod1(private val method0ctor: (Type, List<Type>) -> FunctionType) : Function2<Type, List<Type>, FunctionType> {
    override fun invoke(receiver: Type, args: List<Type>): FunctionType {
        return method0ctor(receiver, args)
    }
}
