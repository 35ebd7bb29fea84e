/*
 * Builds the function type for a named list call whose only parameter is the receiver and whose
 * result is that same list type.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.Type

internal class NamedHeadTailType(val name: String) : (ListType, List<Type>) -> FunctionType {
    override fun invoke(receiver: ListType, argTypes: List<Type>) =
        FunctionType(name, listOf("receiver" to receiver), receiver, true)
}
