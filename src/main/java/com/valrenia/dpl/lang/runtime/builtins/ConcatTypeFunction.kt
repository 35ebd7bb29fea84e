/*
 * Builds a native signature named by the constructor's name, with both parameters and the result
 * typed as the receiver; args is ignored, so receiver T yields (T, T) -> T.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

internal class ConcatTypeFunction(private val name: String) : (Type, List<Type>) -> FunctionType {
    override fun invoke(receiver: Type, args: List<Type>): FunctionType {
        return FunctionType(
            name = name,
            params = listOf("receiver" to receiver, "other" to receiver),
            result = receiver,
            native = true,
        )
    }
}
