/*
 * Hands the receiver and argument types unchanged to the injected factory and returns the function
 * type it builds.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

internal class WithWithoutTypeMethod1(
    private val createFunctionType: (Type, List<Type>) -> FunctionType,
) : (Type, List<Type>) -> FunctionType {
    override fun invoke(
        receiver: Type,
        args: List<Type>,
    ) = createFunctionType(receiver, args)
}
