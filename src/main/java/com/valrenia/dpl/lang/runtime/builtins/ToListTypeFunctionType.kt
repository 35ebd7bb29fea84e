/*
 * Builds the toList signature for a set type: the set itself as the only parameter, returning a
 * list of the same element type.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.SetType
import com.valrenia.dpl.lang.Type

internal object ToListTypeFunctionType : Function2<SetType, List<Type>, FunctionType> {
    /**
     * single() throws unless the set type has exactly one type parameter, so a set of Int yields a
     * list of Int; the argument types are never read.
     */
    override fun invoke(receiver: SetType, unused: List<Type>) =
        FunctionType(
            "toList", listOf(Pair("receiver", receiver)),
            ListType(receiver.typeParams.single()), true
        )
}
