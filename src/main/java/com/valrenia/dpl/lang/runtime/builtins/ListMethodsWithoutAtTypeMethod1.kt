/*
 * Casts the receiver to ListType and forwards it with the argument types to the wrapped factory.
 * Any other receiver type makes the cast throw ClassCastException.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.Type

private class ListMethodsWithoutAtTypeMethod1(
    private val createFunctionType: (ListType, List<Type>) -> FunctionType,
) : (Type, List<Type>) -> FunctionType {
    override fun invoke(receiver: Type, args: List<Type>): FunctionType =
        createFunctionType(receiver as ListType, args)
}
