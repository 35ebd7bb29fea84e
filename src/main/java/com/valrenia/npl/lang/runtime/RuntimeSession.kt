/*
 * Declares the services the interpreter runtime needs from its session: the current time, protocol
 * id generation, proto and type lookup, protocol state reads and updates, obligation and task
 * scheduling, and notifications. A file-level iterator yields random protocol ids endlessly.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.Notification
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.StateValue
import com.valrenia.npl.lang.StatesValue
import com.valrenia.npl.lang.Task
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.Value
import java.time.Instant

interface RuntimeSession {
    val time: Instant

    fun generateProtocolId(): ProtocolId

    /**
     * The caller chooses T. The default getType builds on this call and yields the proto's
     * actualType, or null when no proto exists for the id.
     */
    fun <T : Proto<*>> getProto(protoId: ProtoId): T?

    fun getType(protoRef: ProtoRef): Type? = getProto<Proto<*>>(protoRef.protoId)?.actualType

    fun getStateCopy(key: ProtocolId): ProtocolState?

    fun createProtocol(value: ProtocolValue)

    fun becomeProtocolState(
        id: ProtocolId,
        become: StateValue,
    )

    fun updateProtocolProperty(
        id: ProtocolId,
        property: String,
        value: Value,
    )

    fun initObligations(
        value: ProtocolValue,
        statesValue: StatesValue,
    )

    fun rescheduleObligations(state: ProtocolState)

    fun clearPendingTasks(state: ProtocolState)

    fun cancelTask(task: Task)

    fun appendNotification(notification: Notification)

    fun isCreatedInSession(id: ProtocolId): Boolean
}

// Endless supply of random protocol ids
internal val UuidGenerator = generateSequence { ProtocolId.randomUUID() }.iterator()
