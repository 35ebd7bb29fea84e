package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.Value

// Type param lambda with explicit return type
private typealias FoldFunctionInvokeParamType<T> = Function3<T, List<Value>, List<Type>, Value>

// forEach implementation for SetMethods
internal object ForEachMethod : FoldFunctionInvokeParamType<RuntimeDelegate> by { r, args, _ ->
    ListSetMethods.forEachImpl(r, args)
}
