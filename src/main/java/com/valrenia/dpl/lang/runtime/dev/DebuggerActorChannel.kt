package com.valrenia.dpl.lang.runtime.dev

import com.valrenia.dpl.lang.ElementLocation
import com.valrenia.dpl.lang.KernelEvent
import com.valrenia.dpl.lang.ProtocolState

/**
 * Actor side of the debugger link; the actor calls these from its own execution thread.
 */
interface DebuggerActorChannel {
    // blocks until there is a command
    fun executeOnStoppedBlocking(actor: DebugActor)

    // executes until the command queue is empty, never blocks
    fun executeAllOnRunning(actor: DebugActor)

    // emit final context to signal execution end
    fun onFinished()

    // notify that we have a new context
    fun onSuspended(
        stackTrace: List<ElementLocation>,
        dirtyEvents: List<KernelEvent>,
        dirtyStates: List<ProtocolState>
    )
}
