package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.Value

// Type param lambda with explicit return type
private typealias MapFunctionInvokeParamType<T> = Function3<T, List<Value>, List<Type>, Value>

// map implementation for SetMethods
internal object MapMethod : MapFunctionInvokeParamType<RuntimeDelegate> by { runtime, args, _ -> ListSetMethods.mapImpl(runtime, args) }
