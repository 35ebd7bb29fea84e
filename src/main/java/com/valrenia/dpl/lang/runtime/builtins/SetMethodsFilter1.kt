/*
 * Runtime entry that forwards the runtime and argument values to
 * ListSetMethods.SetMethods.filterImpl. The type arguments are not passed on.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.Value

private object SetMethodsFilter1 : (RuntimeDelegate, List<Value>, types: List<Type>) -> Value {
    override fun invoke(runtime: RuntimeDelegate, args: List<Value>, types: List<Type>): Value = ListSetMethods.SetMethods.filterImpl(runtime, args)
}
