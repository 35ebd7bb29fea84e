/*
 * Produces a function type by passing the receiver and argument types, uncast and unchanged,
 * straight to createFunctionType.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

internal class MapTypeDelegate(val createFunctionType: (Type, List<Type>) -> FunctionType) : (Type, List<Type>) -> FunctionType {
    override fun invoke(receiver: Type, args: List<Type>): FunctionType = createFunctionType(receiver, args)
}
