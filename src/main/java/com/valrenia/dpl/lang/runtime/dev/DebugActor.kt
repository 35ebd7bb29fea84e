/*
 * Drives an interactive debugger from interpreter callbacks. Frame and line hooks update a
 * stepping depth, an exit counter and the last event, then `shouldBreak` compares them with the
 * current stepping state. When it decides to stop, the actor reports the call stack and the
 * session's dirty events and states to the channel. It then blocks, handling channel commands
 * until one makes `shouldBreak` false. Commands from the channel change the state or breakpoints,
 * and `evaluate` and `localVariables` read the recorded frames; `setSession` must run before any
 * hook suspends or any frame is read.
 */
package com.valrenia.dpl.lang.runtime.dev

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import arrow.core.rightIfNotNull
import com.valrenia.dpl.lang.CompileFailure
import com.valrenia.dpl.lang.CompileSuccess
import com.valrenia.dpl.lang.CompilerFlag
import com.valrenia.dpl.lang.CompilerFlags
import com.valrenia.dpl.lang.DispatchElement
import com.valrenia.dpl.lang.ElementLocation
import com.valrenia.dpl.lang.Entry
import com.valrenia.dpl.lang.EntryContainer
import com.valrenia.dpl.lang.EvaluationStoppedException
import com.valrenia.dpl.lang.FunctionValue
import com.valrenia.dpl.lang.ICompiler
import com.valrenia.dpl.lang.Location
import com.valrenia.dpl.lang.Op
import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.ProtoRef
import com.valrenia.dpl.lang.ProtocolReferenceValue
import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.dpl.lang.ProtocolType
import com.valrenia.dpl.lang.RootPackage
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.BuiltinValue
import com.valrenia.dpl.lang.runtime.Frame
import com.valrenia.dpl.lang.runtime.MainKernel
import com.valrenia.dpl.lang.runtime.ReleaseActor
import com.valrenia.dpl.lang.runtime.Runtime
import com.valrenia.dpl.lang.runtime.SessionKernel
import com.valrenia.util.Source
import kotlin.streams.toList

@Suppress("TooManyFunctions")
class DebugActor(
    private val kernel: MainKernel,
    private val compiler: ICompiler,
    private val channel: DebuggerActorChannel,
) : ReleaseActor() {
    /**
     * Late-initialised by `setSession`; reading it earlier throws Kotlin's uninitialised-property
     * exception.
     */
    private lateinit var session: SessionKernel
    /**
     * Starts paused, so the first stack-frame entry after construction suspends.
     */
    private var state = State.PAUSE
    /**
     * Incremented on each stack-frame entry and decremented on each exit, and reset to 0 by
     * `stepOver` and `stepOut`, so it measures call depth relative to where that command was
     * issued.
     */
    private var depthRelativeToLastCommand = 0
    private var entersSinceLastCommand = 0
    /**
     * Read only by the OVER rule; it tells an Enter that follows a return apart from the first
     * Enter after the command.
     */
    private var exitsSinceLastCommand = 0
    /**
     * Matched against the current location on Line events only.
     */
    private val breakPoints = HashSet<Location>()
    private var lastEvent = Event.None

    // All currently active frames, one per entered activation frame
    private val blockFrames = mutableListOf<Frame>()

    // Only those frames of the above that belong to stack frames
    // Used to provide local variables at a specific stack frame
    private val stackFrames = mutableListOf<Frame>()

    /**
     * STOP is a request: the next `shouldBreak` turns it into STOPPED and throws, after which the
     * state itself never breaks again.
     */
    enum class State {
        STOP,
        PAUSE,
        RUN,
        INTO,
        OVER,
        OUT,
        STOPPED,
    }

    /**
     * ExitEmpty marks a return with no Line event since the matching Enter, so INTO does not stop
     * there.
     */
    enum class Event {
        Enter,
        Exit,
        ExitEmpty,
        Line,
        None,
    }

    /**
     * Only records the frame; unlike the other hooks it never checks for a break.
     */
    override fun enterActivationFrame(frame: Frame) {
        blockFrames.add(frame)
    }

    /**
     * Pending commands run before the frame is popped, so a stop request is seen even on the last
     * exit.
     */
    override fun exitActivationFrame() {
        channel.executeAllOnRunning(this)
        blockFrames.removeAt(blockFrames.size - 1)
        if (blockFrames.isEmpty()) {
            channel.onFinished()
        }

        // A finished run neither suspends nor stops.
        if (blockFrames.isNotEmpty() && shouldBreak()) {
            state = State.PAUSE
            lastEvent = Event.None
            channel.onSuspended(
                if (this.location.line == 0) callStack.reversed() else listOf(ElementLocation(dispatch, this.location)) + callStack.reversed(),
                session.dirtyEvents(),
                session.dirtyStates().toList(),
            )
            // Each blocking call handles one command; commands such as breakpoint edits leave the
            // state PAUSE, so the loop keeps waiting until a step, resume or stop arrives.
            do {
                channel.executeOnStoppedBlocking(this)
            } while (shouldBreak())
        }
        if (blockFrames.isEmpty()) {
            // Resets to PAUSE once every activation frame has exited, so a later run again
            // suspends at its first stack frame.
            state = State.PAUSE
        }
    }

    override fun enterStackFrame(dispatch: DispatchElement) {
        channel.executeAllOnRunning(this)
        super.enterStackFrame(dispatch)
        // Records the block frame one below the top, clamped to index 0: with three block frames
        // index 1 is taken, with one frame index 0.
        stackFrames += blockFrames[maxOf(0, blockFrames.size - 2)]
        entersSinceLastCommand++
        depthRelativeToLastCommand++
        lastEvent = Event.Enter

        if (shouldBreak()) {
            state = State.PAUSE
            lastEvent = Event.None
            channel.onSuspended(
                if (this.location.line == 0) callStack.reversed() else listOf(ElementLocation(this.dispatch, this.location)) + callStack.reversed(),
                session.dirtyEvents(),
                session.dirtyStates().toList(),
            )
            do {
                channel.executeOnStoppedBlocking(this)
            } while (shouldBreak())
        }
    }

    override fun exitStackFrame() {
        channel.executeAllOnRunning(this)
        super.exitStackFrame()
        stackFrames.removeAt(stackFrames.size - 1)
        exitsSinceLastCommand++
        depthRelativeToLastCommand--
        lastEvent = if (lastEvent == Event.Enter) Event.ExitEmpty else Event.Exit

        if (shouldBreak()) {
            state = State.PAUSE
            lastEvent = Event.None
            channel.onSuspended(
                if (this.location.line == 0) callStack.reversed() else listOf(ElementLocation(dispatch, this.location)) + callStack.reversed(),
                session.dirtyEvents(),
                session.dirtyStates().toList(),
            )
            do {
                channel.executeOnStoppedBlocking(this)
            } while (shouldBreak())
        }
    }

    override fun enterLine(location: Location) {
        channel.executeAllOnRunning(this)
        // A Line event is raised only when the location changes, so repeated calls for the same
        // location neither re-trigger a breakpoint nor end a step.
        if (this.location != location) {
            lastEvent = Event.Line
        }
        super.enterLine(location)
        if (shouldBreak()) {
            state = State.PAUSE
            lastEvent = Event.None
            channel.onSuspended(
                if (this.location.line == 0) callStack.reversed() else listOf(ElementLocation(dispatch, this.location)) + callStack.reversed(),
                session.dirtyEvents(),
                session.dirtyStates().toList(),
            )
            do {
                channel.executeOnStoppedBlocking(this)
            } while (shouldBreak())
        }
    }

    // Applies the state update, then suspends as long as a break condition holds
    private fun step(stateUpdate: () -> Unit) {
        channel.executeAllOnRunning(this)
        stateUpdate()
        if (shouldBreak()) {
            state = State.PAUSE
            lastEvent = Event.None
            channel.onSuspended(
                if (this.location.line == 0) callStack.reversed() else listOf(ElementLocation(dispatch, this.location)) + callStack.reversed(),
                session.dirtyEvents(),
                session.dirtyStates().toList(),
            )
            do {
                channel.executeOnStoppedBlocking(this)
            } while (shouldBreak())
        }
    }

    private fun shouldBreak(): Boolean {
        val shouldStop = when (state) {
            State.STOPPED -> false
            // Switches to STOPPED before throwing so that hooks running while the exception
            // unwinds do not throw again.
            State.STOP -> {
                state = State.STOPPED
                channel.onFinished()
                throw EvaluationStoppedException(
                    location,
                    callStack.map { it.location }.reversed(),
                )
            }
            State.PAUSE -> true
            State.RUN -> false
            // Stops at the next new line, or just after returning from a frame in which a line
            // ran.
            State.INTO -> lastEvent == Event.Line || lastEvent == Event.Exit
            // Example: after `stepOver` the depth is 0; a call raises it to 1, so lines inside do
            // not stop; the return brings it back to 0, and the next line stops. If the stepped
            // frame returns (depth -1, one exit) and a new call is then entered (depth 0), the
            // Enter stops.
            State.OVER -> (depthRelativeToLastCommand <= 0 && lastEvent == Event.Line) || (exitsSinceLastCommand > 0 && (depthRelativeToLastCommand <= 0 && lastEvent == Event.Enter))
            // Stops once a line runs below the starting depth, or when a call is entered after at
            // least one return, e.g. exit to -1 and then enter to 0.
            State.OUT -> (depthRelativeToLastCommand < 0 && lastEvent == Event.Line) || (depthRelativeToLastCommand <= 0 && lastEvent == Event.Enter)
        }

        // Breakpoints apply on top of the stepping rule, in every state except STOP, which has
        // already thrown.
        return shouldStop || (lastEvent == Event.Line && breakPoints.contains(this.location))
    }

    internal fun addBreakpoint(location: Location) {
        breakPoints.add(location)
    }

    internal fun removeBreakpoint(location: Location) {
        breakPoints.remove(location)
    }

    /**
     * Stepping commands and `resume` take effect only while paused and are ignored otherwise; INTO
     * needs no counter reset because its rule reads only the last event.
     */
    internal fun stepInto() {
        if (state == State.PAUSE) {
            state = State.INTO
        }
    }

    internal fun stepOver() {
        if (state == State.PAUSE) {
            depthRelativeToLastCommand = 0
            exitsSinceLastCommand = 0
            entersSinceLastCommand = 0
            state = State.OVER
        }
    }

    internal fun stepOut() {
        if (state == State.PAUSE) {
            depthRelativeToLastCommand = 0
            exitsSinceLastCommand = 0
            entersSinceLastCommand = 0
            state = State.OUT
        }
    }

    internal fun resume() {
        if (state == State.PAUSE) {
            state = State.RUN
        }
    }

    /**
     * Takes effect at the next hook that calls `shouldBreak`.
     */
    internal fun pause() {
        state = State.PAUSE
    }

    internal fun stop() {
        state = State.STOP
    }

    /**
     * Both a missing state and any runtime exception from the lookup come back as Left.
     */
    internal fun readProtocolState(stateId: String): Either<RuntimeException, ProtocolState> {
        try {
            return session.getState(stateId).rightIfNotNull {
                IllegalArgumentException("no protocol state with ID $stateId")
            }
        } catch (e: RuntimeException) {
            return e.left()
        }
    }

    internal fun evaluate(
        source: Source,
        frameId: Int,
        rootPackage: RootPackage,
    ): Either<RuntimeException, Value> {
        try {
            // Valid IDs are 0 to the number of stack frames: with two stack frames, IDs 0 and 1
            // select the recorded frames, ID 2 selects the innermost block frame, and ID 3 is
            // rejected.
            val frame = if (frameId == stackFrames.size) {
                blockFrames.last()
            } else if (frameId < stackFrames.size) {
                stackFrames[frameId]
            } else {
                return IllegalArgumentException("requested frame ID $frameId, but there are only ${stackFrames.size + 1} frames").left()
            }

            // Exposes a variable of the frame to the compiled expression
            fun toEntry(name: String, value: Value) = Entry(name, "", value.type(session), value, false)

            // When the frame holds a protocol reference under `this`, that type's members and
            // methods are offered to the compiler as entries with no value.
            val thisType = (frame.load("this") as? ProtocolReferenceValue)?.let { session.getType(ProtoRef(it.typeName)) } as? ProtocolType
            val entryContainer = EntryContainer(
                frame.view().map { (name, value) -> toEntry(name, value) },
                thisType?.let { (it.members + it.methods).map { Entry(it.name, "", it.type, null, false) } } ?: listOf(),
                rootPackage,
            )
            // Only the first compile error is returned.
            val result = compiler.compile(
                listOf(source),
                CompilerFlags(setOf(CompilerFlag.PUBLIC_FIELDS, CompilerFlag.PUBLIC_METHODS)),
                entryContainer,
            ).let {
                when (it) {
                    is CompileFailure -> return it.errors.first().left()
                    is CompileSuccess -> it.proto
                }
            }
            // Prototypes from the compiled expression are persisted before it runs.
            kernel.persistPrototypes(result.prototypes, true)
            // The body is run against the chosen frame; a failed cast to Op is a runtime exception
            // and therefore also ends up as Left.
            return Runtime(session, frame = frame).runOp(result.body as Op).right()
        } catch (e: RuntimeException) {
            return e.left()
        }
    }

    override fun setSession(session: SessionKernel) {
        this.session = session
    }

    internal fun localVariables(frameId: Int): Either<RuntimeException, Map<String, Value>> {
        val frame = if (frameId == stackFrames.size) {
            blockFrames.last()
        } else if (frameId < stackFrames.size) {
            stackFrames[frameId]
        } else {
            return IllegalArgumentException("requested frame ID $frameId, but there are only ${stackFrames.size + 1} frames").left()
        }
        // Functions, prototypes and builtin values are left out of the reported locals; this
        // method uses the same frame-ID mapping as `evaluate` but does not catch exceptions.
        return frame.local().filter { it.value !is FunctionValue && it.value !is Proto && it.value !is BuiltinValue }.right()
    }
}
