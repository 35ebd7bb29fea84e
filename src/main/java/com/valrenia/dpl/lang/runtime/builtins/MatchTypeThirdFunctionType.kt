/*
 * Forwards the receiver and argument types unchanged to the supplied factory and returns the
 * FunctionType it builds, with no checks of its own.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

internal class MatchTypeThirdFunctionType(private val createFunctionType: (Type, List<Type>) -> FunctionType) :
    Function2<Type, List<Type>, FunctionType> {
    override operator fun invoke(receiver: Type, args: List<Type>) = createFunctionType(receiver, args)
}
