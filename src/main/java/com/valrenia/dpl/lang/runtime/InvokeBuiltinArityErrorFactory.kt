/*
 * Builds, without throwing, an argument-arity exception from the expected and actual counts,
 * passed through unchanged.
 */
package com.valrenia.dpl.lang.runtime

internal object InvokeBuiltinArityErrorFactory : (Int, Int) -> ArgumentArityRuntimeErrorException {
    override fun invoke(expected: Int, actual: Int): ArgumentArityRuntimeErrorException {
        return ArgumentArityRuntimeErrorException(expected, actual)
    }
}
