package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

/**
 * Forwards receiver and argument types unchanged to method0ctor.
 */
internal class MatchTypeDelegate1(val method0ctor: (Type, List<Type>) -> FunctionType) : (Type, List<Type>) -> FunctionType {
    override fun invoke(receiver: Type, args: List<Type>): FunctionType = method0ctor(receiver, args)
}
