/*
 * Builds a signature named by name with one receiver parameter, returning an OptionType of the
 * list's element type.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.OptionType
import com.valrenia.dpl.lang.Type

internal class ListMethodsFirstLastType1(
    private val name: String,
) : (ListType, List<Type>) -> FunctionType {
    override fun invoke(
        receiver: ListType,
        argTypes: List<Type>,
    ): FunctionType = FunctionType(name, listOf("receiver" to receiver), OptionType(receiver.typeParams.single()), true)
}
