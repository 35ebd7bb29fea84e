/*
 * Validates one element of a collection being summed. A number is returned unchanged for
 * accumulation, and anything else aborts the sum with an argument error.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.CollectionValue
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException

internal class SumArgumentCheck(
    private val collection: CollectionValue,
) : (Value) -> NumberValue {
    override fun invoke(value: Value): NumberValue =
        when (value) {
            is NumberValue -> {
                value
            }

            else -> {
                // The error reports the resolved type of every element of the collection, not only
                // the offending one, so the message describes the whole argument. For example,
                // elements of Number and Text types both appear.
                throw ArgumentRuntimeErrorException(
                    "sum",
                    collection.value.map {
                        it.type.resolved
                    },
                )
            }
        }
}
