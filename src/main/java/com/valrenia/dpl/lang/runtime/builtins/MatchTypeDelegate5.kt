/*
 * Unlike the list delegates that cast to ListType, any receiver type reaches createFunctionType
 * here without a ClassCastException risk.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

/**
 * Forwards unchanged to createFunctionType.
 */
internal class MatchTypeDelegate5(val createFunctionType: (Type, List<Type>) -> FunctionType) : (Type, List<Type>) -> FunctionType {
    override fun invoke(receiver: Type, args: List<Type>): FunctionType = createFunctionType(receiver, args)
}
