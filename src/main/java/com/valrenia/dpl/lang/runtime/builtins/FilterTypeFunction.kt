/*
 * Builds the native filter signature: a receiver plus a predicate, with a result of the same type
 * as the receiver.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.BooleanType
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

internal object FilterTypeFunction : (Type, List<Type>) -> FunctionType {
    override fun invoke(receiver: Type, args: List<Type>): FunctionType {
        // The predicate is a non-native function from the receiver's single type parameter to
        // BooleanType; single() throws when there are zero or several type parameters.
        val expectedFunction = FunctionType(
            params = listOf(receiver.typeParams.single()),
            result = BooleanType,
            native = false,
        )

        // args is ignored, so the signature depends only on the receiver type.
        return FunctionType(
            name = "filter",
            params = listOf("receiver" to receiver, "predicate" to expectedFunction),
            result = receiver,
            native = true,
        )
    }
}
