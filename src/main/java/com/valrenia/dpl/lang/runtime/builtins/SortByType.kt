/*
 * Builds the sortBy signature for a list type: it takes a receiver of that type and a comparator
 * function, returns the same list type, and is marked readonly.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.NumberType
import com.valrenia.dpl.lang.Type

internal object SortByType : (ListType, List<Type>) -> FunctionType {
    override fun invoke(
        receiver: ListType,
        argTypes: List<Type>,
    ): FunctionType {
        // single() throws unless the list type has exactly one type parameter; for element type E
        // the comparator must be (E, E) -> number.
        val expectedFunction =
            FunctionType(
                // comparator takes two elements of the list's element type and returns a number
                listOf(receiver.typeParams.single(), receiver.typeParams.single()),
                NumberType,
                readonly = false,
            )
        return FunctionType(
            "sortBy",
            listOf("receiver" to receiver, "comparator" to expectedFunction),
            receiver,
            readonly = true,
        )
    }
}
