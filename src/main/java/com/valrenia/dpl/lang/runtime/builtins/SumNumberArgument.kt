package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.CollectionValue
import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException

/**
 * Verifies a value is a number. If the value is not a number, a runtime error is thrown.
 *
 * @param collection The collection that is being summed.
 */
internal class SumNumberArgument(private val collection: CollectionValue) : (Value) -> NumberValue {
    override fun invoke(value: Value): NumberValue {
        // The error reports the types of every element in the collection, not just the failing
        // value, so the message shows the whole argument list of the sum call.
        return value as? NumberValue ?: throw ArgumentRuntimeErrorException(
            "sum",
            collection.value.map { it.type },
        )
    }
}
