/*
 * Links an executing debug actor to a controller: the controller queues commands on two bounded
 * queues, the actor drains the running queue without waiting and takes one suspended-mode command
 * at a time. Each suspension pushes a SuspendContext into a replay processor, and finishing emits
 * an empty context and then completes the stream.
 */
package com.valrenia.dpl.lang.runtime.dev

import com.valrenia.dpl.lang.ElementLocation
import com.valrenia.dpl.lang.KernelEvent
import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.dpl.lang.SuspendContext
import java.util.concurrent.ArrayBlockingQueue
import reactor.core.publisher.Flux
import reactor.core.publisher.ReplayProcessor

class DebuggerChannel : DebuggerActorChannel, DebuggerControllerChannel {
    private val commandsWhenRunning = ArrayBlockingQueue<(DebugActor) -> Unit>(50)
    private val commandsWhenSuspended = ArrayBlockingQueue<(DebugActor) -> Unit>(50)
    /**
     * Replays every context emitted so far, so a subscriber that joins late still receives earlier
     * suspensions.
     */
    private val emitter = ReplayProcessor.create<SuspendContext>()

    override fun whenRunning(f: (DebugActor) -> Unit) {
        // ArrayBlockingQueue.add throws IllegalStateException once 50 commands are pending.
        commandsWhenRunning.add(f)
    }

    override fun whenSuspended(f: (DebugActor) -> Unit) {
        commandsWhenSuspended.add(f)
    }

    override fun stackTraceFlux(): Flux<SuspendContext> {
        return emitter.publish().autoConnect()
    }

    override fun executeOnStoppedBlocking(actor: DebugActor) {
        // take blocks until a command arrives, and only that one command runs per call.
        commandsWhenSuspended.take()(actor)
    }

    override fun executeAllOnRunning(actor: DebugActor) {
        while (commandsWhenRunning.isNotEmpty()) {
            commandsWhenRunning.take()(actor)
        }
    }

    override fun onFinished() {
        emitter.onNext(SuspendContext(emptyList(), emptyList(), emptyList()))
        emitter.onComplete()
    }

    override fun onSuspended(
        stackTrace: List<ElementLocation>,
        dirtyEvents: List<KernelEvent>,
        dirtyStates: List<ProtocolState>
    ) {
        emitter.onNext(SuspendContext(stackTrace, dirtyEvents, dirtyStates))
    }
}
