package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.Value

// Type param lambda with explicit return type
private typealias ForEachFunctionInvokeParamType<T> = Function3<T, List<Value>, List<Type>, Value>

// forEach implementation for SetMethods
internal object ForEachMethod : ForEachFunctionInvokeParamType<RuntimeDelegate> by { runtime, args, _ ->
    ListSetMethods.forEachImpl(runtime, args)
}
