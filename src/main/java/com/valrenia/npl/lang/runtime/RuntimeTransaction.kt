/*
 * Runs one runtime operation (creating a protocol, exercising an action, changing access,
 * anonymizing fields or running a task) through a Session and a Runtime, and records the command
 * it performed. It then hands the session's proposal for that command to a committer. Operations
 * set the private command field only once their runtime work completes, and commit throws if no
 * operation has set it, so an operation must run before commit. The companion's evaluate turns an
 * EvalReturn thrown inside an operation into that operation's return value. Its create builds a
 * Session and a Runtime over one transaction and uses the kernel's commit as the committer.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.Agent
import com.valrenia.npl.lang.Anonymize
import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.Command
import com.valrenia.npl.lang.CreateProtocol
import com.valrenia.npl.lang.Creator
import com.valrenia.npl.lang.ExecuteTasksCommand
import com.valrenia.npl.lang.ExternalOperation
import com.valrenia.npl.lang.ExternalOperationType
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.Member
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.SelectAction
import com.valrenia.npl.lang.SetValue
import com.valrenia.npl.lang.Task
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.TypeRef
import com.valrenia.npl.lang.Value
import com.valrenia.platform.storage.CommitResult
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.Proposal
import com.valrenia.platform.storage.Transaction
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

@Suppress("TooManyFunctions")
class RuntimeTransaction(
    private val session: Session,
    private val runtime: Runtime,
    private val committer: (Transaction, Proposal, List<Agent>) -> CommitResult,
) {
    /**
     * Null until an operation completes. Each later operation overwrites it, so commit records
     * only the most recent command.
     */
    private var command: Command? = null

    fun createProtocol(
        protoId: ProtoId,
        parties: List<PartyValue>,
        observers: Map<String, PartyValue> = mapOf(),
        args: List<Value> = listOf(),
    ): ProtocolReferenceValue =
        evaluate {
            val proto: ProtocolProto = getExistingProto(protoId)
            // The command is assigned in also, so it is set only if runCreateProtocol returns. If
            // that call throws, command keeps whatever it held before.
            return@evaluate runtime.runCreateProtocol(proto, parties, createObservers(observers), args).also {
                command = CreateProtocol(runtime.runtimeTime, runtime.getAgents(), protoId)
            }
        }

    fun exerciseAction(
        protocolId: ProtocolId,
        protocolVersion: Long? = null,
        actionName: String,
        args: List<Value> = listOf(),
    ): Value =
        evaluate {
            val state = getExistingProtocolState(protocolId)
            // The command records the version read from the state copy before the action ran, not
            // the protocolVersion argument, which only goes to the runtime.
            return@evaluate runtime.runSelectAction(state.value.toReference(), actionName, args, protocolVersion).also {
                command = SelectAction(runtime.runtimeTime, runtime.getAgents(), protocolId, state.version, actionName, args)
            }
        }

    fun changeProtocolAccess(
        claims: Claims,
        protocolId: ProtocolId,
        partyName: String,
        isObserver: Boolean,
        newAccess: Claims,
    ): BooleanValue =
        evaluate {
            val protocolState = getExistingProtocolState(protocolId)
            // A failure is logged and returned as BooleanValue(false) through a non-local return
            // from evaluate. In that case command is not set, so commit still throws unless an
            // earlier operation set it.
            runCatching {
                runtime.runChangeProtocolAccess(protocolState, claims, partyName, isObserver, newAccess)
            }.onFailure { throwable ->
                logger.error(throwable) { "Failed to change access for protocol[$protocolId]" }
                return@evaluate BooleanValue(false)
            }
            return@evaluate BooleanValue(true).also {
                // newAccess becomes a map from TextValue rule keys to SetValues of TextValue,
                // keeping iteration order. For example, rule "role" with values a and b becomes
                // TextValue("role") mapped to {TextValue("a"), TextValue("b")}.
                command =
                    ExternalOperation(
                        runtime.runtimeTime,
                        runtime.getAgents(),
                        protocolId,
                        protocolState.version,
                        ExternalOperationType.ChangeProtocolAccess.name,
                        listOf(
                            TextValue(partyName),
                            BooleanValue(isObserver),
                            newAccess.value.map { (ruleKey, ruleValue) ->
                                TextValue(ruleKey) to SetValue(ruleValue.map { TextValue(it) }.toCollection(linkedSetOf()))
                            }.toTypedArray().toMap(linkedMapOf())
                                .let { Creator.createMap(it, TypeRef.textValue, TypeRef.setValue(TypeRef.textValue)) },
                        ),
                    )
            }
        }

    fun anonymize(
        protocolId: ProtocolId,
        replacements: List<Value>,
    ): BooleanValue {
        // Validation covers every replacement before any property is written. An unknown field or
        // wrongly typed value therefore throws before the session changes.
        guardInvalidAnonymizeRequest(protocolId, replacements)

        // The cast cannot fail here, because the guard already threw for any entry that is not a
        // MapValue.
        replacements.forEach { replacement ->
            (replacement as MapValue).value.forEach { (field, value) ->
                runCatching {
                    session.updateProtocolProperty(protocolId, field.toString(), value)
                }.onFailure { throwable ->
                    logger.error(throwable) { "Failed to anonymize the field [$field] in protocol [$protocolId]" }
                    // anonymize is not wrapped in evaluate, so this EvalReturn reaches the caller
                    // instead of becoming a return value. Nothing here undoes fields already
                    // updated for earlier entries.
                    throw EvalReturn(BooleanValue(false))
                }
            }
        }

        command = Anonymize(runtime.runtimeTime, runtime.getAgents(), protocolId, replacements)

        return BooleanValue(true)
    }

    fun runTask(task: Task) {
        // The task runs first and is only then cancelled in the session. If runTask throws, the
        // task is not cancelled and command is not set.
        runtime.runTask(task)
        session.cancelTask(task)
        // We don't care about the executed tasks
        command = ExecuteTasksCommand(runtime.runtimeTime)
    }

    fun commit(): CommitResult {
        // Calling commit before any operation has set a command fails here, before the committer
        // is invoked.
        val executedCommand = command ?: throw IllegalStateException("Command not set.")
        return committer(
            session.tx,
            session.getProposal(executedCommand),
            runtime.getAgents(),
        )
    }

    /**
     * Checks that each replacement is a map whose keys name fields of the protocol's type, and
     * that each value is accepted by that field's resolved type. The first violation throws. The
     * cast below assumes the proto's actualType is a ProtocolType.
     */
    private fun guardInvalidAnonymizeRequest(
        protocolId: ProtocolId,
        arguments: List<Value>,
    ) {
        val protocolState: ProtocolState = getExistingProtocolState(protocolId)
        val protoId = protocolState.value.type.protoId
        val protocol: ProtocolProto = getExistingProto(protoId)
        val protocolFields = (protocol.actualType as ProtocolType).fields

        arguments.forEach { entry ->
            if (entry !is MapValue) {
                throw InvalidAnonymizeArgumentRuntimeErrorException(entry)
            }

            entry.value.entries.forEach { mapEntry ->
                val fieldKey = mapEntry.key
                val value = mapEntry.value
                val field = fieldKey.toString()

                if (!protocolFields.containsField(field)) {
                    throw UnknownFieldAnonymizeRuntimeErrorException(protocolId, field)
                }

                // first cannot throw, since containsField just confirmed a member with this name.
                // If several members share the name, the first one is used.
                val matchingField = protocolFields.first { it.name == field }
                val matchingType = matchingField.type.resolved

                when {
                    !matchingType.acceptsValue(value) -> {
                        throw InvalidAnonymizeArgumentTypeRuntimeErrorException(
                            protocolId,
                            field,
                            matchingType.typeId,
                            value.type.name,
                        )
                    }
                }
            }
        }
    }

    private fun List<Member>.containsField(field: String): Boolean = any { it.name == field }

    /**
     * A null result from the session becomes UnknownProtocolRuntimeErrorException, so callers
     * always receive a state.
     */
    private fun getExistingProtocolState(protocolId: ProtocolId): ProtocolState =
        session.getStateCopy(protocolId) ?: throw UnknownProtocolRuntimeErrorException(protocolId)

    /**
     * T is chosen by the caller and is not checked against the stored proto. A mismatch surfaces
     * only where the result is used as T.
     */
    private fun <T : Proto<*>> getExistingProto(protoId: ProtoId): T =
        session.getProto<T>(protoId)
            ?: throw UnknownPrototypeRuntimeErrorException(protoId)

    companion object {
        fun create(
            tx: Transaction,
            kernel: Kernel,
            agent: MultiAgent,
            sessionConfiguration: SessionConfiguration,
        ): RuntimeTransaction {
            val session = Session(tx, kernel, sessionConfiguration = sessionConfiguration)
            // The Runtime is built over the same session this transaction commits from, so changes
            // the runtime makes appear in the proposal built at commit.
            return RuntimeTransaction(session, Runtime(session, agent), kernel::commit)
        }

        // Any EvalReturn thrown inside action ends it early, and its value is returned unchecked
        // as T. Other exceptions propagate unchanged.
        fun <T : Value> evaluate(action: () -> T): T =
            try {
                action()
            } catch (ret: EvalReturn) {
                @Suppress("UNCHECKED_CAST")
                ret.value as T
            }
    }
}

/**
 * Keys are wrapped in TextValue, and the LinkedHashMap keeps the input's iteration order. An empty
 * input gives an empty MapValue.
 */
internal fun createObservers(observers: Map<String, PartyValue>): MapValue {
    return MapValue(LinkedHashMap(observers.mapKeys { TextValue(it.key) }))
}
