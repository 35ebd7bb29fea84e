package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.Value

// Type param lambda with explicit return type
private typealias NoneMatchFunctionInvokeParamType<T> = Function3<T, List<Value>, List<Type>, Value>

// noneMatch implementation for SetMethods
internal object NoneMatchMethod : NoneMatchFunctionInvokeParamType<RuntimeDelegate> by { runtime, args, _ ->
    ListSetMethods.noneMatchImpl(runtime, args)
}
