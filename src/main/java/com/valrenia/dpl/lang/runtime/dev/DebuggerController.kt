/*
 * Sends debugger commands to a DebugActor through a channel, filing each callback under the state
 * it needs, running or suspended. Queries hand the actor's result back through a SettableFuture
 * that the caller blocks on. The given thread is started on construction and joined on close.
 */
package com.valrenia.dpl.lang.runtime.dev

import arrow.core.Either
import com.google.common.util.concurrent.SettableFuture
import com.valrenia.dpl.lang.Location
import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.dpl.lang.RootPackage
import com.valrenia.dpl.lang.SuspendContext
import com.valrenia.dpl.lang.Value
import com.valrenia.util.Source
import java.util.concurrent.TimeUnit
import reactor.core.publisher.Flux

class DebuggerController(
    private val channel: DebuggerControllerChannel,
    private val thread: Thread,
) : IDebuggerController {

    /**
     * The thread starts as soon as the controller is built, so the caller must not start it again.
     */
    init {
        thread.start()
    }

    override fun close() {
        // Stop is requested before joining; without it, join would wait for the thread to finish
        // by itself.
        stop()
        thread.join()
    }

    override fun addBreakpoint(location: Location) {
        channel.whenRunning { it.addBreakpoint(location) }
    }

    override fun removeBreakpoint(location: Location) {
        channel.whenRunning { it.removeBreakpoint(location) }
    }

    override fun stepInto() {
        channel.whenSuspended { actor -> actor.stepInto() }
    }

    override fun stepOver() {
        channel.whenSuspended { actor -> actor.stepOver() }
    }

    override fun stepOut() {
        channel.whenSuspended { actor -> actor.stepOut() }
    }

    override fun resume() {
        channel.whenSuspended { actor -> actor.resume() }
    }

    override fun pause() {
        channel.whenRunning { actor -> actor.pause() }
    }

    override fun stop() {
        // Stop is filed under both states so it applies whichever state the debuggee is in.
        channel.whenRunning { actor -> actor.stop() }
        channel.whenSuspended { actor -> actor.stop() }
    }

    override fun evaluate(source: Source, frameId: Int, rootPackage: RootPackage): Either<RuntimeException, Value> {
        val future = SettableFuture.create<Either<RuntimeException, Value>>()
        channel.whenSuspended { actor -> future.set(actor.evaluate(source, frameId, rootPackage)) }
        // Waits with no time limit until the suspended-state callback sets the future.
        return future.get()
    }

    override fun localVariables(frameId: Int): Either<RuntimeException, Map<String, Value>> {
        val future = SettableFuture.create<Either<RuntimeException, Map<String, Value>>>()
        channel.whenSuspended { actor -> future.set(actor.localVariables(frameId)) }
        // Unlike evaluate and readProtocolState, this waits at most five seconds, then get throws
        // TimeoutException.
        return future.get(5, TimeUnit.SECONDS)
    }

    override fun readProtocolState(stateId: String): Either<RuntimeException, ProtocolState> {
        val future = SettableFuture.create<Either<RuntimeException, ProtocolState>>()
        channel.whenSuspended { actor -> future.set(actor.readProtocolState(stateId)) }
        return future.get()
    }

    override fun suspendContextFlux(): Flux<SuspendContext> = channel.stackTraceFlux()
}
