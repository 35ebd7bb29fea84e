/*
 * Collects one transaction's protocol state changes, notifications, messages and task changes in
 * memory, then bundles them into a Proposal through getProposal. States are kept per protocol id.
 * Each notification is sorted as it arrives: multinode-annotated ones become Messages, and others
 * are queued for AMQP when enabled. Task adds and removes go to a SessionTaskStore, where a task
 * added and then removed in the same session cancels out. Building a proposal also records every
 * held state's version as persisted.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.Command
import com.valrenia.npl.lang.Message
import com.valrenia.npl.lang.Notification
import com.valrenia.npl.lang.NotificationProto
import com.valrenia.npl.lang.NotificationType
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolMetadata
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.Task
import com.valrenia.npl.lang.hasMultinodeAnnotation
import com.valrenia.npl.lang.isAuditable
import com.valrenia.platform.storage.Proposal
import com.valrenia.platform.storage.ReadKernel
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.getExistingProto
import java.time.Instant

/**
 * A session tracks the changes to one or more protocol states during a transaction,
 * for later persistence.
 */
public open class Session(
    internal val tx: Transaction,
    readKernel: ReadKernel,
    idGenerator: Iterator<ProtocolId> = UuidGenerator,
    time: Instant = readKernel.time,
    public val sessionConfiguration: SessionConfiguration
) : AbstractRuntimeSession(tx, readKernel, time, idGenerator, sessionConfiguration) {
    /**
     * Keyed by protocol id, so adding a state again for the same id replaces the earlier one, and
     * only the latest state reaches the proposal.
     */
    protected val states: MutableMap<ProtocolId, ProtocolState> = mutableMapOf()
    protected val notifications: MutableList<Notification> = mutableListOf()
    protected val messages: MutableList<Message> = mutableListOf()
    /**
     * Holds only notifications without a multinode annotation, and only while AMQP is enabled in
     * the configuration.
     */
    private val amqpMessages: MutableList<Notification> = mutableListOf()

    protected open val taskStore: SessionTaskStore = SessionTaskStoreImpl()

    override fun getUpdatedState(key: ProtocolId): ProtocolState? {
        return states[key]
    }

    /**
     * Protocol metadata is built fresh on each call from the command's agents and creation time.
     */
    public fun getProposal(command: Command): Proposal {
        val proposal = Proposal(
            command,
            sessionTime,
            enrichedStatesWithMetadata(command),
            notifications,
            messages,
            amqpMessages,
            taskStore.newTasks,
            taskStore.cancelledTasks,
            stateVersions
        )
        // Marks the current state versions as persisted, but only after the proposal has been
        // built.
        updatePersistedProtocolVersions()
        return proposal
    }

    private fun updatePersistedProtocolVersions() {
        states.forEach { (id, state) ->
            persistedProtocolVersions[id] = state.version
        }
    }

    // Enriches the protocol states with metadata
    private fun enrichedStatesWithMetadata(command: Command): List<ProtocolState> {
        return states.map { entry ->
            val state = entry.value

            // The cast throws if the stored proto's actual type is not a ProtocolType.
            val protocolType =
                getExistingProto<ProtocolProto>(kernel, tx, state.value.type.protoId).actualType as ProtocolType

            // The same list of agent user ids fills two metadata fields, next to the state's own
            // creation time and the command's creation time.
            entry.value.copy(
                metadata = ProtocolMetadata(
                    state.id,
                    state.created,
                    command.agents.map { it.userId },
                    command.created,
                    command.agents.map { it.userId },
                    protocolType.isAuditable(),
                )
            )
        }
    }

    override fun appendNotification(notification: Notification) {
        notifications.add(notification)
        val protoId = notification.protoId
        val proto = getExistingProto<NotificationProto>(kernel, tx, protoId)
        val hasMultinodeNotification = (proto.actualType as NotificationType).annotations.hasMultinodeAnnotation()
        if (hasMultinodeNotification) {
            messages.add(Message(sessionTime, notification))
        }
        // Every notification is kept in notifications, while multinode ones also go to messages.
        // Other notifications also go to amqpMessages when amqpIsEnabled is true, and stay only in
        // notifications when it is false.
        if (sessionConfiguration.amqpIsEnabled && !hasMultinodeNotification) {
            amqpMessages.add(notification)
        }
    }

    override fun doAddState(state: ProtocolState, isStateUpdate: Boolean) {
        // isStateUpdate is ignored here, so new states and updates are stored the same way.
        states[state.id] = state
    }

    override fun doAddTask(task: Task) {
        taskStore.add(task)
    }

    override fun doRemoveTask(task: Task) {
        taskStore.remove(task)
    }
}
