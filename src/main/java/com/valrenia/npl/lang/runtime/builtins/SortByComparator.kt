/*
 * Turns an NPL comparison lambda into a Kotlin two-argument comparator function by running the
 * lambda through the runtime once per compared pair.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.FunctionValue
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.RuntimeDelegate

internal class SortByComparator(
    private val runtime: RuntimeDelegate,
    private val lambda: FunctionValue,
) : Function2<Value, Value, Int> {
    override fun invoke(
        o1: Value,
        o2: Value,
    ): Int =
        runtime
            .runInvoke(
                lambda,
                listOf(o1, o2),
            ).let { (it as NumberValue).value.signum() }
}
