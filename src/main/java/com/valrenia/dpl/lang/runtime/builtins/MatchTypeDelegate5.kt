package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

/**
 * Forwards unchanged to method0ctor.
 */
internal class MatchTypeDelegate5(val method0ctor: (Type, List<Type>) -> FunctionType) : (Type, List<Type>) -> FunctionType {
    override fun invoke(receiver: Type, args: List<Type>): FunctionType = method0ctor(receiver, args)
}
