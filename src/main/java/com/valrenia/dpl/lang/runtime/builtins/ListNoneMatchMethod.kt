/*
 * Runtime entry for list noneMatch: hands the runtime and argument values to
 * ListSetMethods.noneMatchImpl and returns its value.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.Value

internal object ListNoneMatchMethod : (RuntimeDelegate, List<Value>, List<Type>) -> Value {
    override fun invoke(runtime: RuntimeDelegate, args: List<Value>, argTypes: List<Type>) = ListSetMethods.noneMatchImpl(runtime, args)
}
