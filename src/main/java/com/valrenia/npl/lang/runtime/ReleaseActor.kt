/*
 * Keeps an in-memory call stack of dispatch element and location pairs plus a stack of party-list
 * access contexts, and turns throwables into an EvaluationException carrying that call stack.
 * enterStackFrame saves the current dispatch and line and exitStackFrame restores them, so the two
 * must be called in pairs. The activation-frame hooks do nothing. The class is open and its
 * tracking fields are protected so subclasses can reuse them.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.DispatchElement
import com.valrenia.npl.lang.ElementLocation
import com.valrenia.npl.lang.ElementType
import com.valrenia.npl.lang.Location
import com.valrenia.npl.lang.PartyValue
import java.util.LinkedList

open class ReleaseActor : IExecutionActor {
    companion object {
        private const val builtin = "<builtin>"
        private const val root = "<root>"
        private val defaultDispatch = DispatchElement(root, ElementType.None, null)
        private fun defaultLocation(elementType: ElementType) = Location(defaultFileName(elementType), 0)
        private fun defaultFileName(elementType: ElementType): String {
            return if (elementType == ElementType.Builtin) builtin else root
        }
    }

    /**
     * The head of the list is the current context; push and pop both work at the head.
     */
    private val accessContextStack: LinkedList<List<PartyValue>> = LinkedList()
    override fun pushProtocolAccessContext(ctx: List<PartyValue>) {
        accessContextStack.addFirst(ctx)
    }

    override fun popProtocolAccessContext() {
        accessContextStack.removeFirst()
    }

    /**
     * With no context pushed, returns an empty list instead of throwing.
     */
    override fun currentProtocolAccessContext() = accessContextStack.peekFirst() ?: emptyList()

    override fun enterActivationFrame(frame: Frame) {}

    override fun exitActivationFrame() {}

    /**
     * Innermost first: the live dispatch and line come first, then saved frames from newest to
     * oldest, because callStack appends at its end. Entering f from root gives [f at its default
     * location, root at its last line].
     */
    override fun callstack(): List<ElementLocation> = listOf(ElementLocation(dispatch, location)) + callStack.reversed()
    override fun enterLine(location: Location) {
        this.location = location
    }

    override fun error(ex: Throwable): EvaluationException {
        val errorMessage = ex.message.toString()
        val callTraces = callstack()
        // With this class's callstack the list always starts with the current entry, so the
        // fallback is not reached; a null message becomes the text "null" through toString.
        val firstLocation = callTraces.map { it.location }.firstOrNull() ?: defaultLocation(dispatch.elementType)
        return EvaluationException(errorMessage, firstLocation, callTraces, ex)
    }

    override fun enterStackFrame(dispatch: DispatchElement) {
        val elementLocation = ElementLocation(this.dispatch, location)
        callStack.add(elementLocation)
        this.dispatch = dispatch
        // The line resets to 0 under a "<builtin>" or "<root>" file name, chosen from the new
        // element type, until enterLine reports a real line.
        this.location = defaultLocation(dispatch.elementType)
    }

    override fun exitStackFrame() {
        // Throws when there is no saved frame, since removeAt then gets index -1.
        val (previousDispatch, previousLocation) = callStack.removeAt(callStack.size - 1)
        this.dispatch = previousDispatch
        this.location = previousLocation
    }

    protected var dispatch: DispatchElement = defaultDispatch
    protected var location: Location = defaultLocation(ElementType.None)
    protected val callStack: MutableList<ElementLocation> = mutableListOf()
}
