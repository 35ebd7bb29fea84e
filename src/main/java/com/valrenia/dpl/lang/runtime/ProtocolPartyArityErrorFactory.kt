/*
 * Creates, without throwing, a party-arity runtime exception carrying the expected and actual
 * counts unchanged.
 */
package com.valrenia.dpl.lang.runtime

internal object ProtocolPartyArityErrorFactory : (Int, Int) -> PartyArityRuntimeErrorException {
    override fun invoke(expected: Int, actual: Int): PartyArityRuntimeErrorException {
        return PartyArityRuntimeErrorException(expected, actual)
    }
}
