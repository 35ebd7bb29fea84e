/*
 * Stand-in for the platform's storage layer, which is not available here: a kernel that keeps protos and protocol
 * states in memory and stores what each committed proposal carries.
 */
package com.valrenia.platform.storage

import com.valrenia.npl.lang.Agent
import com.valrenia.npl.lang.Command
import com.valrenia.npl.lang.Message
import com.valrenia.npl.lang.Notification
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.Task
import java.time.Instant
import java.util.UUID

/**
 * A storage transaction; the in-memory kernel reads and writes without isolation.
 */
class Transaction

/**
 * Everything a session changed, to be committed at once.
 */
data class Proposal(
    val command: Command,
    val time: Instant,
    val states: List<ProtocolState>,
    val notifications: List<Notification>,
    val messages: List<Message>,
    val amqpMessages: List<Notification>,
    val newTasks: Collection<Task>,
    val cancelledTasks: Set<UUID>,
    val stateVersions: Map<ProtocolId, Long>,
)

data class CommitResult(val states: List<ProtocolState>)

interface ReadKernel {
    val time: Instant

    fun getProto(tx: Transaction, protoId: ProtoId): Proto<*>?

    fun getState(tx: Transaction, id: ProtocolId, version: Long?): ProtocolState?
}

interface Kernel : ReadKernel {
    fun commit(tx: Transaction, proposal: Proposal, agents: List<Agent>): CommitResult
}

fun <T : Proto<*>> getExistingProto(kernel: ReadKernel, tx: Transaction, protoId: ProtoId): T {
    @Suppress("UNCHECKED_CAST")
    return kernel.getProto(tx, protoId) as T? ?: error("Unknown proto $protoId")
}

/**
 * Keeps protos, states and tasks in maps, and every committed proposal in a list; [time] is the kernel's clock.
 */
class InMemoryKernel(override var time: Instant = Instant.now()) : Kernel {
    private val protos = mutableMapOf<ProtoId, Proto<*>>()
    private val states = mutableMapOf<ProtocolId, ProtocolState>()
    val tasks = linkedMapOf<UUID, Task>()
    val proposals = mutableListOf<Proposal>()

    fun store(vararg protos: Proto<*>) {
        protos.forEach { this.protos[it.type.protoId] = it }
    }

    override fun getProto(tx: Transaction, protoId: ProtoId): Proto<*>? = protos[protoId]

    override fun getState(tx: Transaction, id: ProtocolId, version: Long?): ProtocolState? =
        states[id]?.takeIf { version == null || it.version == version }

    /**
     * Stores the states of the proposal, refusing a state whose stored version moved since the session read it.
     */
    @Synchronized
    override fun commit(tx: Transaction, proposal: Proposal, agents: List<Agent>): CommitResult {
        proposal.stateVersions.forEach { (id, version) ->
            check(states[id]?.version == version) { "Protocol $id was modified concurrently" }
        }
        proposal.states.forEach { states[it.id] = it }
        proposal.cancelledTasks.forEach { tasks.remove(it) }
        proposal.newTasks.forEach { tasks[it.id] = it }
        proposals += proposal
        return CommitResult(proposal.states)
    }
}
