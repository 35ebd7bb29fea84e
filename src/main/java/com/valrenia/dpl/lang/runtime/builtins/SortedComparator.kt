package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionValue
import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.Value

/**
 * Orders values by calling the script lambda; the sign of its NumberValue result gives the order.
 */
internal class SortedComparator<T>(private val runtime: RuntimeDelegate, private val lambda: FunctionValue) :
    Comparator<Value> {
    // lambda returns number which indicates the order of elements
    override fun compare(
        o1: Value,
        o2: Value,
    ) = (runtime.runInvoke(lambda, listOf(o1, o2)) as NumberValue)
        .value
        .signum()
}
