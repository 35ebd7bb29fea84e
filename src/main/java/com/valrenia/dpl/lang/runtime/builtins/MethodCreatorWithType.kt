/*
 * Wraps a builder that makes a FunctionType from receiver and argument types, passing both through
 * unchanged on each call.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

class MethodCreatorWithType(
    private val create: (Type, List<Type>) -> FunctionType,
) : (Type, List<Type>) -> FunctionType {
    override fun invoke(receiver: Type, args: List<Type>): FunctionType {
        return create(receiver, args)
    }
}
