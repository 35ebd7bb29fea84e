/*
 * Returns a new argument-arity exception holding the given expected and actual counts, leaving
 * throwing to the caller.
 */
package com.valrenia.dpl.lang.runtime

internal object ProtocolFrameArityErrorFactory : (Int, Int) -> ArgumentArityRuntimeErrorException {
    override fun invoke(expected: Int, actual: Int): ArgumentArityRuntimeErrorException {
        return ArgumentArityRuntimeErrorException(expected, actual)
    }
}
