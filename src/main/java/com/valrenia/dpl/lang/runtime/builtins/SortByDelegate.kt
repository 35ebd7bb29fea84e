/*
 * Runtime entry for sortBy: forwards the runtime and argument values to
 * ListSetMethods.ListMethods.sortByImpl and ignores the parameter types.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.Value

internal object SortByDelegate : (RuntimeDelegate, List<Value>, List<Type>) -> Value {
    override fun invoke(
        runtime: RuntimeDelegate,
        args: List<Value>,
        paramTypes: List<Type>,
    ): Value = ListSetMethods.ListMethods.sortByImpl(runtime, args)
}
