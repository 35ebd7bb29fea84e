/*
 * Runtime entry for list map: hands the runtime and argument values to ListSetMethods.mapImpl and
 * returns its value.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.Value

internal object ListMapMethod : (RuntimeDelegate, List<Value>, List<Type>) -> Value {
    override fun invoke(runtime: RuntimeDelegate, args: List<Value>, argTypes: List<Type>) = ListSetMethods.mapImpl(runtime, args)
}
