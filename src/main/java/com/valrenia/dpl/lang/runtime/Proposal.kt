/*
 * Groups a transaction id with one set of inputs (an instant, protocol ids and protocol states)
 * and one set of outputs (protocol states, kernel events and tasks).
 */
package com.valrenia.dpl.lang.runtime

import com.valrenia.dpl.lang.KernelEvent
import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.dpl.lang.Task
import java.time.Instant

data class Proposal(
    val inputs: Inputs,
    val outputs: Outputs,
    val transactionId: String,
) {
    data class Inputs(
        val time: Instant,
        val protocolIds: List<String>,
        val states: List<ProtocolState>,
    )

    data class Outputs(
        val states: List<ProtocolState>,
        val events: List<KernelEvent>,
        val tasks: List<Task>,
    )
}
