package com.valrenia.npl.lang.runtime

import arrow.core.Option
import arrow.core.toOption

import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.StateValue
import com.valrenia.npl.lang.StatesValue
import com.valrenia.npl.lang.Task
import com.valrenia.npl.lang.Value
import com.valrenia.platform.monitoring.cacheEvictionsMetric
import com.valrenia.platform.storage.ReadKernel
import com.valrenia.platform.storage.Transaction

import java.time.Instant

/**
 * Provides partial [RuntimeSession] support to the evaluator.
 *
 * A `RuntimeSession` provides read and possibly write access to the protocol states of the application.
 *
 * The `AbstractRuntimeSession` adds to the responsibilities of `RuntimeSession` to track updated and created states so
 * that they can be persisted using `doAddState`. The handling of the aggregate of "updated state" and "persisted state"
 * is encapsulated here. Persisted states are read through the [ReadKernel] and cached per session.
 */
abstract class AbstractRuntimeSession(
    private val tx: Transaction,
    protected open val kernel: ReadKernel,
    protected var sessionTime: Instant,
    private val idGenerator: Iterator<ProtocolId> = UuidGenerator,
    sessionConfiguration: SessionConfiguration,
) : RuntimeSession {
    /**
     * Entities that already existed in the database and are to be updated. The version number is the version
     * retrieved from the DB; an update of the protocol stores its state with this version incremented by one.
     */
    protected val persistedProtocolVersions = mutableMapOf<ProtocolId, Long>()

    /**
     * Protocol IDs of new protocol states created during this session.
     */
    private val protocolsCreatedInSession: MutableSet<ProtocolId> = mutableSetOf()

    /**
     * It is used to optimize the database reads. Maximum size of the map is governed by sessionConfiguration.
     * */
    private val stateReadCache: LoadingCache<ProtocolId, Option<ProtocolState>> =
        CacheBuilder
            .newBuilder()
            .maximumSize(sessionConfiguration.stateReadCacheMaxEntries)
            .removalListener<ProtocolId, Option<ProtocolState>> { notification ->
                if (notification.wasEvicted()) {
                    // Only evictions are counted; explicit removals and replacements do not
                    // increment the metric.
                    cacheEvictionsMetric.inc("state_cache")
                }
            }.build(
                object : CacheLoader<ProtocolId, Option<ProtocolState>>() {
                    override fun load(key: ProtocolId): Option<ProtocolState> {
                        val state = kernel.getState(tx, key, null)
                        if (state != null) {
                            // putIfAbsent keeps the first version seen, so a reload after eviction
                            // cannot replace the version this session expects.
                            stateVersions.putIfAbsent(state.id, state.version)

                            // A protocol created in this session must not be recorded as
                            // persisted, otherwise a later update would take its version from the
                            // store instead of the session.
                            if (!protocolsCreatedInSession.contains(state.id)) {
                                persistedProtocolVersions.putIfAbsent(state.id, state.version)
                            }
                        }
                        // An absent state is cached as an empty Option, so repeated lookups of a
                        // missing id do not hit the store again until the entry is evicted.
                        return state.toOption()
                    }
                },
            )

    /**
     * Keeps track of the states read from the DB and their expected version
     * */
    protected val stateVersions = mutableMapOf<ProtocolId, Long>()

    override val time: Instant get() = sessionTime

    override fun isCreatedInSession(id: ProtocolId): Boolean = id in protocolsCreatedInSession

    override fun generateProtocolId(): ProtocolId {
        return idGenerator.next()
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : Proto<*>> getProto(protoId: ProtoId): T? {
        return kernel.getProto(tx, protoId) as T?
    }

    override fun getStateCopy(key: ProtocolId): ProtocolState? {
        // The updated state is checked before the stored one; the value is copied so callers
        // cannot change a cached or pending state in place.
        return (getUpdatedState(key) ?: getExistingState(key))?.let { state ->
            state.copy(value = state.value.storageCopy())
        }
    }

    /********
     * CRUD *
     ********/

    /**
     * @throws IllegalStateException if the value being added already exists.
     */
    override fun createProtocol(value: ProtocolValue) {
        // Checks both pending and stored states, so an id already used in this session or in the
        // store is rejected.
        val oldState = getStateCopy(value.id)
        check(oldState == null) { "protocol ${value.id} already exists" }
        val newState = ProtocolState(value.id, value, sessionTime)
        // Must be recorded before doAddState so that a later cache load for this id does not treat
        // it as persisted.
        protocolsCreatedInSession.add(value.id)
        doAddState(newState, false)
    }

    /**
     * @throws IllegalStateException if key is not an existing protocol.
     */
    override fun updateProtocolProperty(
        id: ProtocolId,
        property: String,
        value: Value,
    ) = updateProtocolValue(id, "update property '$property' to '$value'") {
        it.withValue(property, value)
    }

    /**
     * @throws IllegalStateException if key is not an existing protocol.
     */
    override fun becomeProtocolState(
        id: ProtocolId,
        become: StateValue,
    ) = updateProtocolValue(id, "become '$become'") {
        it.withValue("currentState", become)
    }

    private fun scheduleObligation(
        protocolId: ProtocolId,
        action: MaterializedAction,
    ) {
        val actionName = action.simpleName

        require(action.obligation) { "Action '$actionName' is not an obligation" }
        // Task needs a deadline, so an obligation without validUntil is rejected before the task
        // is built.
        require(action.validUntil != null) { "Obligation '$actionName' has no deadline" }

        val task = Task(action.validUntil, protocolId, actionName)

        // A deadline that is already due relative to the session time is run at once instead of
        // being scheduled.
        if (task.shouldRunBefore(time)) {
            Runtime(this).runTask(task)
        } else {
            scheduleTask(task)
        }
    }

    override fun initObligations(
        value: ProtocolValue,
        statesValue: StatesValue,
    ) {
        val names = statesValue.values.map { it.name }
        // Obligations are only set up when the protocol's current state is one of the given
        // states.
        if (value.state.name in names) {
            Runtime(this)
                .validObligations(value)
                .forEach { scheduleObligation(value.id, it) }
        }
    }

    override fun rescheduleObligations(state: ProtocolState) {
        // Existing tasks are cancelled first, so each obligation has at most one pending task
        // after rescheduling.
        clearPendingTasks(state)
        Runtime(this)
            .validObligations(state.value)
            .forEach { scheduleObligation(state.protocolValueId, it) }
    }

    override fun clearPendingTasks(state: ProtocolState) =
        state.tasks.forEach { (action, task) ->
            check(action == task.actionName) {
                "clearPendingTask expected task.action=\"${task.actionName}\" to match its key=\"$action\" "
            }
            // Each task must be keyed by its action name and belong to this protocol; a mismatch
            // fails before the task is cancelled.
            check(state.id == task.protocolId) {
                "clearPendingTask expected task.protocolId=\"${task.protocolId}\" to match the protocol state id=\"${state.id}\" "
            }
            cancelTask(task)
        }

    private fun scheduleTask(task: Task) {
        updateProtocolTasks(task.protocolId, "schedule task ${task.id} on ${task.actionName}") { tasks ->
            doAddTask(task)
            // Tasks are keyed by action name, so scheduling a second task for the same action
            // replaces the first in the map.
            tasks + (task.actionName to task)
        }
    }

    override fun cancelTask(task: Task) {
        updateProtocolTasks(task.protocolId, "remove task ${task.id} on ${task.actionName}") { tasks ->
            doRemoveTask(task)
            // Removes by action name, so whichever task is stored under that action is dropped
            // from the map.
            tasks - task.actionName
        }
    }

    /**
     * Changes only the value; the task map is passed through unchanged.
     */
    protected fun updateProtocolValue(
        id: ProtocolId,
        message: String,
        updateValue: (ProtocolValue) -> ProtocolValue,
    ) = updateProtocolState(id, message, updateValue) { it }

    /**
     * Changes only the task map; the protocol value is passed through unchanged.
     */
    private fun updateProtocolTasks(
        id: ProtocolId,
        message: String,
        updateTasks: (Map<String, Task>) -> Map<String, Task>,
    ) = updateProtocolState(id, message, { it }, updateTasks)

    private fun updateProtocolState(
        id: ProtocolId,
        message: String,
        updateValue: (ProtocolValue) -> ProtocolValue,
        updateTasks: (Map<String, Task>) -> Map<String, Task>,
    ) {
        // Reading through getStateCopy means a pending update in this session wins over the stored
        // state, so successive updates build on each other rather than on the stored value.
        val oldState = getStateCopy(id) ?: error("cannot $message, unknown protocol $id")
        val value = updateValue(oldState.value)
        val tasks = updateTasks(oldState.tasks)
        // An update of a state read from the store gets the stored version plus one; a protocol
        // created in this session is not in this map, so it keeps the version it already has.
        val version = persistedProtocolVersions[id]?.let { it + 1L } ?: oldState.version
        val newState = oldState.copy(value = value, tasks = tasks, version = version)
        doAddState(newState, true)
    }

    protected abstract fun doAddTask(task: Task)

    protected abstract fun doRemoveTask(task: Task)

    /**
     * @returns null if [key] not in the updated states cache
     */
    protected abstract fun getUpdatedState(key: ProtocolId): ProtocolState?

    /**
     * Add the given [state] to updated states cache
     */
    protected abstract fun doAddState(
        state: ProtocolState,
        isStateUpdate: Boolean,
    )

    /**
     * @returns null if [key] not in the database
     */
    private fun getExistingState(key: ProtocolId): ProtocolState? {
        return stateReadCache.get(key).orNull()
    }
}
