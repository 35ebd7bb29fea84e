/*
 * Runs one block of code against a new session and DevRuntime for the given agent, treating an
 * EvalReturn as the block's result.
 */
package com.valrenia.dpl.lang.runtime.dev

import com.valrenia.dpl.lang.MultiAgent
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.AbstractTransaction
import com.valrenia.dpl.lang.runtime.EvalReturn

internal class DevTransaction(mainKernel: DevMainKernel, agent: MultiAgent) : AbstractTransaction<DevRuntime>() {
    override val session = DevSessionKernel(mainKernel)
    override val runtime: DevRuntime = DevRuntime(session, agent)

    fun evaluate(callable: DevRuntime.() -> Value): Value {
        return try {
            runtime.callable()
        } catch (ret: EvalReturn) {
            ret.value as Value
        } catch (e: Exception) {
            // The session is aborted only for failures other than EvalReturn, then the exception
            // is rethrown so the caller still sees it.
            session.abort()
            throw e
        }
    }
}
