/*
 * Adapts a function-type builder to the (Type, List<Type>) shape; because no cast happens, any
 * receiver, list or not, reaches createFunctionType.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

/**
 * Forwards receiver and argument types unchanged to createFunctionType.
 */
internal class MatchTypeDelegate1(val createFunctionType: (Type, List<Type>) -> FunctionType) : (Type, List<Type>) -> FunctionType {
    override fun invoke(receiver: Type, args: List<Type>): FunctionType = createFunctionType(receiver, args)
}
