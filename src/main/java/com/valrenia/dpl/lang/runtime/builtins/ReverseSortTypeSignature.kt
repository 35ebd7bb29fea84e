/*
 * Builds the readonly signature for a list method under the given name: its only parameter is the
 * receiver, and it returns that same list type.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.Type

internal class ReverseSortTypeSignature(
    private val name: String,
) : (ListType, List<Type>) -> FunctionType {
    /**
     * The argument types are ignored, so the signature depends only on the receiver.
     */
    override fun invoke(
        receiver: ListType,
        argTypes: List<Type>,
    ) = FunctionType(
        name = name,
        parameterTypes = listOf("receiver" to receiver),
        returnType = receiver,
        readonly = true,
    )
}
