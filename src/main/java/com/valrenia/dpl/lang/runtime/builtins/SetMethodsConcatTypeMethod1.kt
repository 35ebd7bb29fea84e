/*
 * Passes the receiver and argument types unchanged to the wrapped factory and returns the function
 * type that factory builds.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

private class SetMethodsConcatTypeMethod1(
    private val createFunctionType: (Type, List<Type>) -> FunctionType,
) : (Type, List<Type>) -> FunctionType {
    override fun invoke(receiver: Type, args: List<Type>): FunctionType = createFunctionType(receiver, args)
}
