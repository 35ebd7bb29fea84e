/*
 * Builds the signature for a named date-time change: a receiver of DateTimeType and a delta typed
 * as the first argument type, returning DateTimeType; empty argument lists throw.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.DateTimeType
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

internal class DateTimeChangeTypeFunction(
    private val name: String,
) : (DateTimeType, List<Type>) -> FunctionType {
    override operator fun invoke(
        receiverType: DateTimeType,
        argTypes: List<Type>,
    ): FunctionType = FunctionType(
        name,
        listOf("receiver" to DateTimeType, "delta" to argTypes[0]),
        DateTimeType,
        true,
    )
}
