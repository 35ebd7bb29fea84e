/*
 * Builds a predicate-method signature under the name given to the constructor, so one class can
 * serve several method names. The predicate takes the receiver's single type parameter and returns
 * BooleanType, and the call returns BooleanType.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.BooleanType
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.TypeOrTypeRef

class ListSetMethodsMatchType1(private val name: String) : Function2<Type, List<TypeOrTypeRef>, FunctionType> {
    /**
     * args is ignored, since the predicate's type is fixed rather than taken from the argument.
     */
    override fun invoke(
        receiver: Type,
        args: List<TypeOrTypeRef>,
    ): FunctionType =
        FunctionType(
            name,
            listOf(
                "receiver" to receiver,
                "predicate" to FunctionType(
                    listOf(receiver.typeParams.single()),
                    BooleanType,
                    noReceiver = false,
                ),
            ),
            BooleanType,
            true,
        )
}
