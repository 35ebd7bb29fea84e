/*
 * Forwards a signature request to createFunctionType after casting the receiver to ListType.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.Type

class ListMethodsFirstLastTypeInlined1(
    private val createFunctionType: (Type, List<Type>) -> FunctionType,
) : (Type, List<Type>) -> FunctionType {
    /**
     * The cast throws ClassCastException for other receivers, so only ListType receivers may reach
     * here.
     */
    override fun invoke(
        receiver: Type,
        args: List<Type>,
    ): FunctionType = createFunctionType(receiver as ListType, args)
}
