/*
 * Declares what a debugger front end can do: set and remove breakpoints, step and change run
 * state, evaluate code or list variables in a chosen frame, read protocol state, and watch a
 * stream of suspend contexts.
 */
package com.valrenia.dpl.lang.runtime.dev

import arrow.core.Either
import com.valrenia.dpl.lang.Location
import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.dpl.lang.RootPackage
import com.valrenia.dpl.lang.SuspendContext
import com.valrenia.dpl.lang.Value
import com.valrenia.util.Source
import reactor.core.publisher.Flux

interface IDebuggerController : AutoCloseable {
    fun addBreakpoint(location: Location)
    fun removeBreakpoint(location: Location)

    // instructions
    fun stepInto()
    fun stepOver()
    fun stepOut()
    fun pause()
    fun resume()
    fun stop()

    /**
     * Failure is returned as the Either's left side rather than thrown.
     */
    fun evaluate(source: Source, frameId: Int, rootPackage: RootPackage): Either<RuntimeException, Value>
    fun localVariables(frameId: Int): Either<RuntimeException, Map<String, Value>>
    fun readProtocolState(stateId: String): Either<RuntimeException, ProtocolState?>

    fun suspendContextFlux(): Flux<SuspendContext>
}
