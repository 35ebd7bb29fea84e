/*
 * Builds a list call's function type by casting the receiver to ListType and passing it with the
 * argument types to createFunctionType.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.Type

internal class HeadTailTypeDelegate(
    val createFunctionType: (ListType, List<Type>) -> FunctionType,
) : (Type, List<Type>) -> FunctionType {
    /**
     * A receiver that is not a ListType makes the cast throw ClassCastException.
     */
    override fun invoke(
        receiver: Type,
        args: List<Type>,
    ): FunctionType = createFunctionType(receiver as ListType, args)
}
