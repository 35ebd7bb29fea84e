/*
 * Runtime entry for the list forEach builtin, handing off to ListSetMethods.forEachImpl.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.Value

internal object ListMethodsForEach1 : (RuntimeDelegate, List<Value>, List<Type>) -> Value {
    /**
     * argTypes is ignored; only runtime and values pass on.
     */
    override fun invoke(
        runtime: RuntimeDelegate,
        args: List<Value>,
        argTypes: List<Type>,
    ): Value = ListSetMethods.forEachImpl(runtime, args)
}
