/*
 * Builds a static function type with the given name, taking the receiver and one element and
 * returning the receiver type; the argument types are ignored.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

class ReceiverElementFunctionType(private val name: String) : (Type, List<Type>) -> FunctionType {
    override fun invoke(receiver: Type, args: List<Type>): FunctionType {
        return FunctionType(
            name = name,
            parameters = listOf(
                "receiver" to receiver,
                "element" to receiver.typeParams.single(),
            ),
            returnType = receiver,
            isStatic = true,
        )
    }
}
