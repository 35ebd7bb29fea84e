/*
 * Builds the "size" signature, which has only a receiver parameter and returns NumberType.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.NumberType
import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.TypeOrTypeRef

object ListSetMethodsSizeType1 : Function2<Type, List<TypeOrTypeRef>, FunctionType> {
    /**
     * args is ignored, and typeParams is not read, so any receiver works here.
     */
    override fun invoke(
        receiver: Type,
        args: List<TypeOrTypeRef>,
    ): FunctionType =
        FunctionType(
            "size",
            listOf("receiver" to receiver),
            NumberType,
            true,
        )
}
