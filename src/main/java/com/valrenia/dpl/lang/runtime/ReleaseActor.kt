package com.valrenia.dpl.lang.runtime

import com.valrenia.dpl.lang.DispatchElement
import com.valrenia.dpl.lang.ElementLocation
import com.valrenia.dpl.lang.ElementType
import com.valrenia.dpl.lang.EvaluationException
import com.valrenia.dpl.lang.Location

/**
 * Execution actor that only tracks the current dispatch, location and call stack
 */
open class ReleaseActor : IExecutionActor {
    protected var location: Location = defaultLocation(ElementType.None)

    protected var dispatch: DispatchElement = defaultDispatch

    protected val callStack: MutableList<ElementLocation> = ArrayList()

    companion object {
        private val defaultDispatch = DispatchElement(root, ElementType.None, null) // root dispatch at startup

        private const val root = "<root>"
        private const val builtin = "<builtin>"

        private fun defaultLocation(elementType: ElementType): Location {
            return Location(defaultFileName(elementType), 0)
        }

        private fun defaultFileName(elementType: ElementType): String {
            return if (elementType == ElementType.Builtin) builtin else root
        }
    }

    override fun enterActivationFrame(frame: Frame) {}

    override fun exitActivationFrame() {}

    override fun callstack(): List<ElementLocation> {
        // The innermost frame comes first, then the callers newest first, because callStack is
        // appended in call order.
        return listOf(ElementLocation(dispatch, location)) + callStack.reversed()
    }

    override fun enterLine(location: Location) {
        this.location = location
    }

    override fun error(ex: Throwable): EvaluationException {
        // A null message becomes the text "null".
        val errorMessage = ex.message.toString()
        val callTraces = callstack()
        val location = callTraces.map { it.location }.firstOrNull() ?: defaultLocation(dispatch.elementType)
        return EvaluationException(errorMessage, location, callTraces, ex)
    }

    override fun setSession(session: SessionKernel) {
        // No operation for ReleaseActor
    }

    override fun enterStackFrame(dispatch: DispatchElement) {
        val elementLocation = ElementLocation(this.dispatch, this.location)
        this.callStack.add(elementLocation)

        this.dispatch = dispatch
        this.location = defaultLocation(dispatch.elementType)
    }

    override fun exitStackFrame() {
        // Throws if called without a matching enterStackFrame, because the list is then empty.
        val (dispatch, location) = callStack.removeAt(callStack.size - 1)

        this.dispatch = dispatch
        this.location = location
    }
}
