/*
 * A zero-argument factory that creates a new UnknownProtocolRuntimeErrorException for the stored
 * state id each time it is invoked.
 */
package com.valrenia.dpl.lang.runtime.dev

import com.valrenia.dpl.lang.runtime.UnknownProtocolRuntimeErrorException

internal class UnknownProtocolErrorProvider(private val stateId: String) : Function0<UnknownProtocolRuntimeErrorException> {
    override fun invoke() = UnknownProtocolRuntimeErrorException(stateId)
}
