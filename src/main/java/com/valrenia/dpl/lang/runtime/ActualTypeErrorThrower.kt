/*
 * Turns a type-error description into a thrown runtime exception; invoke never returns a
 * FunctionType, because every branch of the when throws.
 */
package com.valrenia.dpl.lang.runtime

import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.TypeErrorInfo

internal object ActualTypeErrorThrower : (TypeErrorInfo) -> FunctionType {
    override fun invoke(err: TypeErrorInfo): FunctionType {
        return when (err) {
            is TypeErrorInfo.ArgArity -> {
                // When hasReceiver is true, both counts drop by one before reporting, so expected
                // 3 and actual 2 become 2 and 1.
                fun count(i: Int): Int = if (err.hasReceiver) i - 1 else i
                throw ArgumentArityRuntimeErrorException(count(err.expected), count(err.actual))
            }
            is TypeErrorInfo.ArgTypes -> throw ArgumentRuntimeErrorException("builtin", err.providedTypes)
            is TypeErrorInfo.TypeArity -> throw TypeArityRuntimeErrorException(err.actual)
        }
    }
}
