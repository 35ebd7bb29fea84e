/*
 * Reports whether the first argument type is a FunctionType; an empty list throws instead.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.TypeOrTypeRef

object ListSetMethodsMapType1 : Function1<List<TypeOrTypeRef>, Boolean> {
    override fun invoke(args: List<TypeOrTypeRef>) = args[0] is FunctionType
}
