/*
 * Derives the toSet signature from a list type: the receiver is the only parameter, and the result
 * is a readonly function returning a SetType over the list's element type.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.SetType
import com.valrenia.dpl.lang.Type

internal object ToSetType : (ListType, List<Type>) -> FunctionType {
    override fun invoke(
        receiver: ListType,
        argTypes: List<Type>,
    ): FunctionType {
        // single() requires exactly one type parameter; a list over element type E yields
        // SetType(E).
        val returnType = SetType(receiver.typeParams.single())
        return FunctionType(
            name = "toSet",
            parameterTypes =
                listOf(
                    "receiver" to receiver,
                ),
            returnType = returnType,
            readonly = true,
        )
    }
}
