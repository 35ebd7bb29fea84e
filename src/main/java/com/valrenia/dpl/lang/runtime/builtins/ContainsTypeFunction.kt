/*
 * Builds the native contains signature, taking the receiver and an element typed by the receiver's
 * sole type parameter, and returning BooleanType.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.BooleanType
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

internal object ContainsTypeFunction : (Type, List<Type>) -> FunctionType {
    override fun invoke(receiver: Type, args: List<Type>): FunctionType {
        // single() throws unless the receiver has exactly one type parameter; args are never
        // consulted.
        return FunctionType(
            name = "contains",
            params = listOf("receiver" to receiver, "element" to receiver.typeParams.single()),
            result = BooleanType,
            native = true,
        )
    }
}
