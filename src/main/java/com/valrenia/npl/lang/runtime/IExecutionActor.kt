/*
 * Declares the hooks an evaluator calls to track activation frames, dispatch stack frames, the
 * current source line and a stack of party lists used during access checks.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.DispatchElement
import com.valrenia.npl.lang.ElementLocation
import com.valrenia.npl.lang.Location
import com.valrenia.npl.lang.PartyValue

interface IExecutionActor {
    fun callstack(): List<ElementLocation>
    fun error(ex: Throwable): EvaluationException
    fun enterActivationFrame(frame: Frame)
    fun exitActivationFrame()
    fun enterStackFrame(dispatch: DispatchElement)
    fun exitStackFrame()
    fun enterLine(location: Location)

    /**
     * Push protocol context for stack for access evaluation.
     */
    fun pushProtocolAccessContext(ctx: List<PartyValue>)
    /**
     * In ReleaseActor, popping with nothing pushed throws, since LinkedList.removeFirst fails on
     * an empty list.
     */
    fun popProtocolAccessContext()
    fun currentProtocolAccessContext(): List<PartyValue>
}
