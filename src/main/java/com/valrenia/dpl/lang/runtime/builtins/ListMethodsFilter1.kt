/*
 * Runtime entry for the list filter builtin, going to the list-only
 * ListSetMethods.ListMethods.filterImpl.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.Value

internal object ListMethodsFilter1 : (RuntimeDelegate, List<Value>, List<Type>) -> Value {
    /**
     * argTypes is ignored; only runtime and values pass on.
     */
    override fun invoke(
        runtime: RuntimeDelegate,
        args: List<Value>,
        argTypes: List<Type>,
    ): Value = ListSetMethods.ListMethods.filterImpl(runtime, args)
}
