/*
 * Sends a runtime's debug output, error lines and clock changes to a DevSessionKernel. Everything
 * else is inherited from Runtime.
 */
package com.valrenia.dpl.lang.runtime.dev

import com.valrenia.dpl.lang.EvaluationException
import com.valrenia.dpl.lang.MultiAgent
import com.valrenia.dpl.lang.runtime.IExecutionActor
import com.valrenia.dpl.lang.runtime.ReleaseActor
import com.valrenia.dpl.lang.runtime.Runtime
import java.time.Instant

class DevRuntime(
    private val devKernel: DevSessionKernel,
    multiAgent: MultiAgent = MultiAgent.SYSTEM,
    val actor: IExecutionActor = ReleaseActor()
) : Runtime(devKernel, multiAgent, actor) {

    override fun debug(message: String) {
        devKernel.debug(message)
    }

    override fun error(ex: Throwable): EvaluationException {
        val e = actor.error(ex)
        // Each line of the converted error goes to the kernel's error stream before the exception
        // is handed back to the caller.
        e.lines.forEach(devKernel::error)
        return e
    }

    override fun setRuntimeTime(time: Instant) {
        devKernel.updateTime(time)
    }
}
