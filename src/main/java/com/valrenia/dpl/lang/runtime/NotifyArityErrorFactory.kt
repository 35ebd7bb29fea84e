/*
 * Creates an argument-arity runtime exception from the expected and actual counts without throwing
 * it.
 */
package com.valrenia.dpl.lang.runtime

internal object NotifyArityErrorFactory : (Int, Int) -> ArgumentArityRuntimeErrorException {
    override fun invoke(expected: Int, actual: Int): ArgumentArityRuntimeErrorException {
        return ArgumentArityRuntimeErrorException(expected, actual)
    }
}
