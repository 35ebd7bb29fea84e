/*
 * Builds the "forEach" signature with a receiver and an action. The action takes the receiver's
 * single type parameter and returns whatever the first argument function returns. The call itself
 * always yields UnitType, so the action's result is never passed on.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.TypeOrTypeRef
import com.valrenia.dpl.lang.UnitType

object ListSetMethodsForEachType2 : Function2<Type, List<TypeOrTypeRef>, FunctionType> {
    /**
     * args[0] must be a FunctionType, the same test ListSetMethodsForEachType1 makes, or the cast
     * throws.
     */
    override fun invoke(
        receiver: Type,
        args: List<TypeOrTypeRef>,
    ): FunctionType =
        FunctionType(
            "forEach",
            listOf(
                "receiver" to receiver,
                "action" to FunctionType(
                    listOf(receiver.typeParams.single()),
                    (args[0] as FunctionType).result,
                    noReceiver = false,
                ),
            ),
            UnitType,
            true,
        )
}
