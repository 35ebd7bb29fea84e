/*
 * Builds a readonly list method signature under the given name: it takes the receiver, an element
 * of the list's element type and a numeric position, and returns the same list type.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.NumberType
import com.valrenia.dpl.lang.Type

internal class WithAtTypeSignature(
    private val name: String,
) : (ListType, List<Type>) -> FunctionType {
    override fun invoke(
        receiver: ListType,
        argTypes: List<Type>,
    ) = FunctionType(
        name = name,
        parameterTypes =
            listOf(
                "receiver" to receiver,
                "element" to receiver.typeParams.single(),
                "position" to NumberType,
            ),
        returnType = receiver,
        readonly = true,
    )
}
