/*
 * Describes a list's get call: it takes the list as receiver and a NumberType index, and yields
 * the list's element type.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.NumberType
import com.valrenia.dpl.lang.Type

internal object ListGetType : (ListType, List<Type>) -> FunctionType {
    /**
     * single() throws unless the receiver list type has exactly one type parameter.
     */
    override fun invoke(receiver: ListType, argTypes: List<Type>) =
        FunctionType("get", listOf("receiver" to receiver, "index" to NumberType), receiver.typeParams.single(), true)
}
