/*
 * Builds the call signature of a "fold" method from the receiver type and the argument types. The
 * first argument sets the accumulator type: it is the initval parameter, the transformer's first
 * parameter and its result, and the call's result. The transformer's second parameter is the
 * receiver's only type parameter.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.TypeOrTypeRef

object ListSetMethodsFoldType1 : Function2<Type, List<TypeOrTypeRef>, FunctionType> {
    override fun invoke(
        receiver: Type,
        args: List<TypeOrTypeRef>,
    ): FunctionType {
        // An empty args throws IndexOutOfBoundsException, and a first argument that is not a Type
        // fails the cast.
        val initValContainerType = args[0]
            as Type
        // receiver.typeParams.single() throws unless the receiver has exactly one type parameter.
        return FunctionType(
            "fold",
            listOf(
                "receiver" to receiver,
                "initval" to initValContainerType,
                "transformer" to FunctionType(
                    listOf(initValContainerType, receiver.typeParams.single()),
                    initValContainerType,
                    noReceiver = false,
                ),
            ),
            initValContainerType,
            noReceiver = true,
        )
    }
}
