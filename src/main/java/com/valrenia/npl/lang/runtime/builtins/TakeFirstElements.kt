/*
 * Returns the first n elements of a collection, where n is read from the second call argument.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.CollectionValue
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException

internal class TakeFirstElements(
    private val args: List<Value>,
) : Function1<CollectionValue, List<Value>> {
    override fun invoke(collection: CollectionValue): List<Value> {
        val list = collection.value
        // A non-number n raises an argument error naming n. intValue drops any fraction and,
        // beyond the Int range, keeps only the low-order bits. take rejects a negative result with
        // IllegalArgumentException, and an n past the end yields the whole list. For example, n 5
        // on three elements returns all three.
        return list.take(
            args[1].let { arg ->
                when (arg) {
                    is NumberValue -> {
                        arg
                    }

                    else -> {
                        throw ArgumentRuntimeErrorException("n", listOf(arg.type.resolved))
                    }
                }
            }.value.toInt(),
        )
    }
}
