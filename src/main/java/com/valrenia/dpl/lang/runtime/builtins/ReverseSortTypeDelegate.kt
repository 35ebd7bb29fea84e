/*
 * Casts the receiver to ListType before handing it and the argument types to createFunctionType; a
 * non-list receiver throws ClassCastException.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.Type

internal class ReverseSortTypeDelegate(val createFunctionType: (ListType, List<Type>) -> FunctionType) : (Type, List<Type>) -> FunctionType {
    override fun invoke(receiver: Type, args: List<Type>): FunctionType = createFunctionType(receiver as ListType, args)
}
