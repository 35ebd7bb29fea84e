/*
 * Describes indexOf on a list: the element parameter takes the list's type parameter, and the
 * result type is OptionType wrapping NumberType.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.NumberType
import com.valrenia.dpl.lang.OptionType
import com.valrenia.dpl.lang.Type

internal object ListIndexOfType : (ListType, List<Type>) -> FunctionType {
    /**
     * single() throws unless the receiver has exactly one type parameter; with ListType(Number),
     * the element parameter is Number.
     */
    override fun invoke(receiver: ListType, argTypes: List<Type>) =
        FunctionType(
            "indexOf",
            listOf("receiver" to receiver, "element" to receiver.typeParams.single()),
            OptionType(NumberType),
            true
        )
}
