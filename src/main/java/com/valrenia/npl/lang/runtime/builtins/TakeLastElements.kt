/*
 * Returns the last n elements of a collection, where n is the second call argument. The count is
 * validated as a number and as non-negative before the list is sliced.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.CollectionValue
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException

internal class TakeLastElements(
    private val args: List<Value>,
) : Function1<CollectionValue, List<Value>> {
    override fun invoke(collection: CollectionValue): List<Value> {
        // Only args[1] is read here, and the collection arrives as the invoke parameter.
        val arg = args[1]
        val count =
            when (arg) {
                is NumberValue -> {
                    arg
                }

                else -> {
                    throw ArgumentRuntimeErrorException("n", listOf(arg.type.resolved))
                }
            }.value.toInt()
        require(count >= 0) { "Requested element count $count is less than zero." }
        // Drops size minus count leading elements. With size 5 and count 2, three are dropped and
        // the last two remain. With count 7 the difference of -2 is clamped to 0, so the whole
        // list is returned.
        return collection.value.drop((collection.value.size - count).coerceAtLeast(0))
    }
}
