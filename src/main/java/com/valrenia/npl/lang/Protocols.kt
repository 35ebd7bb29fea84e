package com.valrenia.npl.lang

import java.time.Instant
import java.util.UUID

/**
 * A user acting in a protocol, as the party [partyName] when that is known.
 */
data class Agent(val userId: String, val partyName: String? = null) {
    companion object {
        val implicit = Agent("")

        fun implicitCaller(userId: String): Agent = Agent(userId)
    }
}

/**
 * The user of a request with the claims of its token, and optionally the party it wants to act as.
 */
data class MultiAgent(val userId: String, val claims: Claims, val caller: String? = null) {
    companion object {
        val SYSTEM = MultiAgent("system", Claims(emptyMap()))
    }
}

/**
 * A scheduled run of the obligation [actionName] of a protocol at [deadline].
 */
data class Task(
    val deadline: Instant,
    val protocolId: ProtocolId,
    val actionName: String,
    val id: UUID = UUID.randomUUID(),
) {
    fun shouldRunBefore(time: Instant): Boolean = !deadline.isAfter(time)
}

data class ProtocolMetadata(
    val id: ProtocolId,
    val created: Instant,
    val createdBy: List<String>,
    val modified: Instant,
    val modifiedBy: List<String>,
    val auditable: Boolean,
)

/**
 * The stored state of a protocol: its value, its version, the tasks of its obligations by action name.
 */
data class ProtocolState(
    val id: ProtocolId,
    val value: ProtocolValue,
    val created: Instant,
    val version: Long = 0,
    val tasks: Map<String, Task> = emptyMap(),
    val metadata: ProtocolMetadata? = null,
) {
    val protocolValueId: ProtocolId get() = value.id
}

data class Notification(
    val id: NotificationId,
    val created: Instant,
    val agents: List<Agent>,
    val protoId: ProtoId,
    val arguments: List<Value>,
    val protocolId: ProtocolId,
    val resume: String?,
)

/**
 * A notification to be delivered to the other nodes.
 */
data class Message(val created: Instant, val notification: Notification)

/**
 * What a transaction did, recorded with its proposal.
 */
sealed class Command {
    abstract val created: Instant
    abstract val agents: List<Agent>
}

data class CreateProtocol(override val created: Instant, override val agents: List<Agent>, val protoId: ProtoId) : Command()

data class SelectAction(
    override val created: Instant,
    override val agents: List<Agent>,
    val protocolId: ProtocolId,
    val version: Long,
    val actionName: String,
    val arguments: List<Value?>,
) : Command()

enum class ExternalOperationType { ChangeProtocolAccess }

data class ExternalOperation(
    override val created: Instant,
    override val agents: List<Agent>,
    val protocolId: ProtocolId,
    val version: Long,
    val type: String,
    val arguments: List<Value>,
) : Command()

data class Anonymize(
    override val created: Instant,
    override val agents: List<Agent>,
    val protocolId: ProtocolId,
    val replacements: List<Value>,
) : Command()

data class ExecuteTasksCommand(override val created: Instant) : Command() {
    override val agents: List<Agent> get() = emptyList()
}
