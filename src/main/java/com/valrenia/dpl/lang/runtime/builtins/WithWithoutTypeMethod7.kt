package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.Type

/**
 * Delegates invocation to createFunctionType unchanged, so the built signature depends entirely on the
 * supplied constructor.
 */
internal class WithWithoutTypeMethod7(private val createFunctionType: (Type, List<Type>) -> FunctionType) :
    (Type, List<Type>) -> FunctionType by createFunctionType
