/*
 * Builds the "map" signature: the transformer maps the receiver's single type parameter to the
 * first argument function's result type. The call returns a ListType of that result type, so a
 * function returning String gives a ListType of String.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.TypeOrTypeRef

object ListSetMethodsMapType2 : Function2<Type, List<TypeOrTypeRef>, FunctionType> {
    /**
     * args[0] is cast to FunctionType twice, and a non-function argument throws;
     * ListSetMethodsMapType1 tests the same condition.
     */
    override fun invoke(
        receiver: Type,
        args: List<TypeOrTypeRef>,
    ): FunctionType =
        FunctionType(
            "map",
            listOf(
                "receiver" to receiver,
                "transformer" to FunctionType(
                    listOf(receiver.typeParams.single()),
                    (args[0] as FunctionType).result,
                    noReceiver = false,
                ),
            ),
            ListType((args[0] as FunctionType).result),
            true,
        )
}
