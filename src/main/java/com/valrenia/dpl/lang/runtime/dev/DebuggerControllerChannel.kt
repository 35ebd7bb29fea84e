/*
 * Routes DebugActor callbacks by state, running or suspended, and publishes suspensions as a Flux.
 */
package com.valrenia.dpl.lang.runtime.dev

import com.valrenia.dpl.lang.SuspendContext
import reactor.core.publisher.Flux

interface DebuggerControllerChannel {
    fun whenRunning(f: (DebugActor) -> Unit)
    fun whenSuspended(f: (DebugActor) -> Unit)
    fun stackTraceFlux(): Flux<SuspendContext>
}
