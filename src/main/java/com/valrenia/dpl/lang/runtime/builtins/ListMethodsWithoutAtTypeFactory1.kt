/*
 * Builds the signature of a list method called `name`. It takes the receiver list and a numeric
 * position, and it returns the receiver's own list type.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.NumberType
import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.TypeOrTypeRef

private class ListMethodsWithoutAtTypeFactory1(
    private val name: String,
) : (ListType, List<Type>) -> FunctionType {
    /**
     * The argument types are not read, so the signature depends only on the receiver and the name.
     */
    override fun invoke(receiver: ListType, argTypes: List<Type>): FunctionType =
        FunctionType(
            name,
            listOf(
                "receiver" to receiver,
                "position" to NumberType,
            ),
            receiver,
            true,
        )
}
