/*
 * Narrows the receiver to ListType and passes it with the argument types to the injected factory;
 * a non-list receiver makes the cast throw ClassCastException.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.Type

internal class WithAtTypeMethod(
    private val createFunctionType: (ListType, List<Type>) -> FunctionType,
) : (Type, List<Type>) -> FunctionType {
    override fun invoke(
        receiver: Type,
        args: List<Type>,
    ) = createFunctionType(receiver as ListType, args)
}
