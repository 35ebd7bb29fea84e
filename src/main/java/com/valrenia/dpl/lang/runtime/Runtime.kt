/*
 * Executes the language's evaluated operations against protocols whose state lives in a
 * SessionKernel, and records every change as an event appended to that kernel rather than mutating
 * protocol state in place. The evaluator calls back into the run* methods, and each method works
 * within the current frame; withFrame, withBlockFrame and withAgents swap the frame or agent list
 * for the length of a block and restore it afterwards. Creating a protocol builds its immutable
 * frame, publishes it, runs its body and constructor, and then schedules obligations. Selecting an
 * action checks the version, parties, agents and time window, emits the selection event, runs the
 * body, and settles any pending obligation task. State changes clear pending tasks and then
 * reschedule obligations.
 */
package com.valrenia.dpl.lang.runtime

import arrow.core.getOrHandle
import com.valrenia.dpl.lang.ActionProto
import com.valrenia.dpl.lang.ActionType
import com.valrenia.dpl.lang.ActionValue
import com.valrenia.dpl.lang.Agent
import com.valrenia.dpl.lang.BooleanValue
import com.valrenia.dpl.lang.BuiltinReference
import com.valrenia.dpl.lang.ConstProto
import com.valrenia.dpl.lang.ConstructedFunctionType
import com.valrenia.dpl.lang.Creator
import com.valrenia.dpl.lang.DateTimeValue
import com.valrenia.dpl.lang.DispatchElement
import com.valrenia.dpl.lang.ElementType
import com.valrenia.dpl.lang.EnumProto
import com.valrenia.dpl.lang.Evaluator
import com.valrenia.dpl.lang.FunctionProto
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.FunctionValue
import com.valrenia.dpl.lang.MultiAgent
import com.valrenia.dpl.lang.NotificationProto
import com.valrenia.dpl.lang.NotificationType
import com.valrenia.dpl.lang.NotificationValue
import com.valrenia.dpl.lang.OnActionSelected
import com.valrenia.dpl.lang.OnMigrationEvent
import com.valrenia.dpl.lang.OnNotifyEvent
import com.valrenia.dpl.lang.OnProtocolBecome
import com.valrenia.dpl.lang.OnProtocolCreated
import com.valrenia.dpl.lang.OnProtocolMigrationEvent
import com.valrenia.dpl.lang.OnProtocolUpdated
import com.valrenia.dpl.lang.OnTaskRemoved
import com.valrenia.dpl.lang.OnTaskScheduled
import com.valrenia.dpl.lang.Op
import com.valrenia.dpl.lang.PartyValue
import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.ProtoRef
import com.valrenia.dpl.lang.ProtocolProto
import com.valrenia.dpl.lang.ProtocolReferenceValue
import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.dpl.lang.ProtocolType
import com.valrenia.dpl.lang.ProtocolValue
import com.valrenia.dpl.lang.StateModifier
import com.valrenia.dpl.lang.StateValue
import com.valrenia.dpl.lang.StatesProto
import com.valrenia.dpl.lang.StatesType
import com.valrenia.dpl.lang.StatesValue
import com.valrenia.dpl.lang.StructProto
import com.valrenia.dpl.lang.StructType
import com.valrenia.dpl.lang.StructValue
import com.valrenia.dpl.lang.SuccessType
import com.valrenia.dpl.lang.SuccessValue
import com.valrenia.dpl.lang.Task
import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.TypeOrTypeRef
import com.valrenia.dpl.lang.UnionProto
import com.valrenia.dpl.lang.UnitValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.builtins.Builtins
import com.valrenia.dpl.lang.runtime.builtins.RuntimeDelegate
import java.time.Instant
import javax.naming.OperationNotSupportedException
import kotlin.reflect.KMutableProperty0

/**
 * Runtime is the interpreter state for one session: the current frame, the agents acting for the
 * current selection, and a lazily built evaluator. Calls are delegated to the actor for stack and
 * activation tracking. Subclasses may override debug and runtimeTime.
 */
open class Runtime(
    private val kernel: SessionKernel,
    private val multiAgent: MultiAgent = MultiAgent.SYSTEM,
    private val actor: IExecutionActor = ReleaseActor(),
    private var frame: Frame = VariableFrame(),
) : IRuntime, IExecutionActor by actor, RuntimeDelegate {
    /**
     * Null means no agent list has been fixed. In that case getAgentPartyValues resolves agents
     * from multiAgent and stores them here, and getAgents falls back to multiAgent.
     */
    private var agents: List<Agent>? = null
    /**
     * The evaluator is built on first use and holds this runtime, so every op it evaluates calls
     * back into these run* methods.
     */
    private val evaluator: Evaluator by lazy { Evaluator(this) }

    @Suppress("EmptyFunctionBlock")
    open fun debug(message: String) {
    }

    /**
     * Reads the session clock from the kernel. The base setter always throws, so runSetTime only
     * succeeds where a subclass overrides this property with a working setter.
     */
    open var runtimeTime: Instant
        get() = kernel.time
        set(_) = throw OperationNotSupportedException()

    /**
     * The value is returned unchanged. The property assignment is the part that can throw.
     */
    override fun runSetTime(dateTime: DateTimeValue): DateTimeValue = dateTime.also {
        runtimeTime = dateTime.value.toInstant()
    }

    override fun error(ex: Throwable) = actor.error(ex)

    /**
     * The new frame uses the current frame as its parent, so names from enclosing scopes stay
     * visible while anything defined in the block is dropped when it ends.
     */
    override fun <T> withBlockFrame(block: (VariableFrame) -> T) = withFrame(VariableFrame(frame), block)

    /**
     * The actor is told about the frame before the swap and after the restore. The finally block
     * keeps the actor's activation stack balanced even when the block throws, including throws of
     * EvalReturn from runResult.
     */
    override fun <T, F : Frame> withFrame(frame: F, block: (F) -> T) =
        actor.enterActivationFrame(frame).let {
            try {
                with(this::frame, frame, block)
            } finally {
                actor.exitActivationFrame()
            }
        }

    private fun <T> withAgents(agents: List<Agent>, action: (List<Agent>) -> T): T {
        return with(this::agents, agents, action)
    }

    /**
     * This is a scoped assignment. It saves the property, sets the new value, runs the block, and
     * restores the saved value even on exceptions. Nested calls therefore unwind in stack order,
     * and every caller sees its own value again once the inner block returns.
     */
    private fun <T, U : T, R> with(property: KMutableProperty0<T>, value: U, block: (U) -> R): R {
        val orig = property.get()
        try {
            property.set(value)
            return block(value)
        } finally {
            property.set(orig)
        }
    }

    override fun typeOf(value: Value) = value.type

    override fun dereference(value: ProtocolReferenceValue) = getExistingState(value.name)

    private fun resolveProtocolState(value: Value?): ProtocolState? {
        return when (value) {
            is ProtocolReferenceValue -> dereference(value)
            else -> null
        }
    }

    /**
     * A this-frame binds only "this" to the protocol reference. Action validity expressions, party
     * lookups and protocol methods run inside it, so they can reach protocol members only through
     * this.
     */
    private fun makeThisFrame(value: Value) =
        when (value) {
            is ProtocolReferenceValue -> ImmutableFrame(mapOf("this" to value))
            else -> error("Not a protocol")
        }

    /**
     * Throws rather than returning null, so any dereference of a reference whose protocol id is
     * not in the kernel fails here.
     */
    private fun getExistingState(protocolId: String) = kernel.getState(protocolId) ?: throw UnknownProtocolRuntimeErrorException(protocolId)

    override fun runOp(op: Op) = evaluator.evaluate(op) as Value

    /**
     * The sequence is lazy, but lastOrNull pulls every element, so each op runs in order for its
     * side effects. An empty chunk yields UnitValue.
     */
    override fun runChunk(ops: List<Op>) = ops.asSequence().map { runOp(it) }.lastOrNull() ?: UnitValue

    override fun runSelf() = runLoad("this") as ProtocolReferenceValue

    override fun runLoad(name: String): Value {
        return frame.load(name) ?: throw UndefinedVariableRuntimeErrorException(name)
    }

    /**
     * Only a VariableFrame accepts stores. An ImmutableFrame, such as a protocol frame or a
     * this-frame, rejects them. Any other frame type silently drops the store, and UnitValue is
     * returned in all non-throwing cases.
     */
    override fun runStore(name: String, value: Value, define: Boolean): Value {
        when (val current = frame) {
            is VariableFrame -> {
                current.store(name, value, define)
            }

            is ImmutableFrame -> {
                throw UnsupportedOperationException("Attempt to execute 'runStore' on an immutable frame")
            }

            else -> {
                // just ignore
            }
        }
        return UnitValue
    }

    /**
     * Member lookup depends on the receiver. Protocol references read their stored frame without
     * searching parent frames, structs read their slots, and states values resolve a state by
     * name. Success values expose only "payload", and an enum proto builds the enum case named by
     * the key.
     */
    override fun runGetValue(receiver: Value, key: String): Value {
        return when (receiver) {
            is ProtocolReferenceValue -> {
                val target = dereference(receiver).value
                target.frame.load(key, false) ?: throw UndefinedPropertyRuntimeErrorException(key, target.type)
            }
            is StructValue -> {
                receiver.slots[key] ?: throw UndefinedPropertyRuntimeErrorException(key, receiver.type)
            }

            is StatesValue -> receiver.stateValueFor(key) ?: throw UndefinedPropertyRuntimeErrorException(key, receiver.type)
            is SuccessValue -> if (key == "payload") receiver.payload else throw UndefinedPropertyRuntimeErrorException(key, getType(receiver.type) as SuccessType)
            is EnumProto -> Creator.createEnum(receiver, key)
            else -> throw PropertyAccessRuntimeErrorException(key, receiver.type)
        }
    }

    /**
     * The value is not written into the protocol frame here. After a type check and conversion
     * against the assignable member, an update event carrying both the new and old value is
     * appended. Obligations are then recomputed for the protocol.
     */
    override fun runPutValue(receiver: Value, key: String, value: Value): Value {
        if (receiver is ProtocolReferenceValue) {
            val self = dereference(receiver)
            val receiverType = getType(self.value.type) as ProtocolType

            // Only members listed as assignable can be set. A party, state or other non-assignable
            // name raises the same undefined-property error as a name that does not exist.
            val member = receiverType.assignableMembers.firstOrNull { it.name == key }
            if (member != null) {
                Creator.checkType(key, member.type, value)
                val valueCopy = Creator.convertValue(member.type, value)
                val oldValue = self.value.frame.load(key, false)
                onProtocolUpdated(self.protocolId, key, valueCopy, oldValue)
                runObligations(self)
            } else {
                throw UndefinedPropertyRuntimeErrorException(key, receiverType)
            }
        } else {
            throw IllegalPropertySetRuntimeErrorException(key, typeOf(receiver).toDisplayString())
        }

        return UnitValue
    }

    /**
     * This returns true or throws; it never returns false. An empty current-state name is the
     * placeholder used when no initial state is declared, and it passes every check, as does an
     * empty list of allowed states.
     */
    override fun runCheckState(states: List<StateValue>): BooleanValue {
        val currentState = runGetValue(runSelf(), "currentState") as StateValue
        return when {
            // placeholder state used when no initial state is declared
            currentState.name.isEmpty() -> BooleanValue(true)
            states.isEmpty() -> BooleanValue(true)
            states.any { currentState.name == it.name } -> BooleanValue(true)
            else -> throw IllegalProtocolStateRuntimeErrorException(currentState.name, states.map { it.name })
        }
    }

    override fun runAssert(condition: Value, message: String): Value {
        return when (condition) {
            is BooleanValue ->
                if (condition.value) {
                    condition
                } else {
                    // The failure is attributed to the nearest action or constructor on the call
                    // stack, so an assert inside a helper function reports the action that called
                    // it. If no such element exists, first throws NoSuchElementException instead.
                    val element = actor.callstack().first { it.element.elementType == ElementType.Action || it.element.elementType == ElementType.Constructor }
                    throw AssertionFailedRuntimeErrorException(message, Errors.guardId(element.element.elementName, message))
                }
            else -> throw NonBooleanAssertionRuntimeErrorException(condition.type)
        }
    }

    override fun runBecome(name: String): UnitValue {
        val self = runSelf()
        return runBecome(self, name)
    }

    /**
     * Moving to the current state is a no-op and emits no event. A final state cannot be left.
     * Otherwise the become event is appended, existing tasks are removed, and obligations allowed
     * in the target state are scheduled.
     */
    fun runBecome(protocolReference: ProtocolReferenceValue, name: String): UnitValue {
        val self = dereference(protocolReference)

        val currentState = self.value.state
        if (currentState.name == name) return UnitValue
        if (currentState.modifier == StateModifier.FINAL) throw IllegalFinalStateTransitionRuntimeErrorException(currentState.name)

        val protocolType = getType(self.value.type) as ProtocolType
        val targetState = protocolType.states.stateValueFor(name) ?: throw UnknownStateRuntimeErrorException(name)
        onProtocolBecome(self.protocolId, targetState)

        // The tasks come from the state fetched before the become event was appended, so the tasks
        // being removed are those pending under the old state.
        clearPendingTasks(self)

        val valueProto = runLoadProto<ProtocolProto>(self.value.type)

        valueProto.actions.forEach { actionName ->
            val actionProto = getActionProto(self.value, actionName)
            // Obligations that list the target state by name, or no states at all, are scheduled
            // here.
            if (actionProto.obligation && (actionProto.states.isEmpty() || actionProto.states.contains(name))) {
                scheduleObligation(self.protocolId, toValue(actionProto, protocolReference))
            }
        }
        return UnitValue
    }

    /**
     * The states op may evaluate either to a value or to its prototype. A prototype is turned into
     * a value from its type's state list.
     */
    private fun toStatesValue(value: Value): StatesValue {
        return when (value) {
            is StatesValue -> value
            is StatesProto -> StatesValue((value.type as StatesType).values)
            else -> error("Invalid value type ${value.type} where StatesValue or StatesProto expected")
        }
    }

    /**
     * An action is valid when it declares no states, or when one of its declared state names
     * resolves in the protocol's states and matches the receiver's current state. Declared names
     * that do not resolve are dropped rather than rejected.
     */
    private fun validActions(receiver: ProtocolValue): List<ActionValue> {
        val proto = runLoadProto<ProtocolProto>(receiver.type)
        val states = toStatesValue(runOp(proto.states))
        return proto.actions
            .map { getActionProto(receiver, it) }
            .filter { action ->
                val actionStates = action.states.mapNotNull { states.stateValueFor(it) }
                // if no states were specified, action is available in all states
                action.states.isEmpty() || actionStates.any { it.name == receiver.state.name }
            }
            .map { toValue(it, receiver.toReference()) }
    }

    private fun validObligations(receiver: ProtocolValue) = validActions(receiver).filter { it.obligation }

    private fun clearPendingTasks(state: ProtocolState) {
        if (state.tasks.isNotEmpty()) {
            state.tasks.forEach { (action, taskId) -> onRemoveTask(state.protocolId, action, taskId) }
        }
    }

    /**
     * An obligation with no validUntil gets Instant.MAX as its deadline, so its task never falls
     * due by time.
     */
    private fun scheduleObligation(protocolId: String, action: ActionValue) {
        val actionName = action.localName
        require(action.obligation) { "Action '$actionName' is not an obligation" }
        val actionProto = runLoadProto<ActionProto>(action.protoRef)
        val task = Task(
            until = action.validUntil ?: Instant.MAX,
            protocolId = protocolId,
            actionName = actionName,
            breached = actionProto.breached,
        )
        onScheduleTask(protocolId, task)
    }

    /**
     * Rescheduling only happens when the protocol already has pending tasks. A protocol with none
     * is left untouched, so runPutValue creates no new obligations for it.
     */
    fun runObligations(state: ProtocolState) {
        if (state.tasks.isNotEmpty()) {
            // first clear tasks and then create new
            clearPendingTasks(state)
            validObligations(state.value).forEach { action ->
                scheduleObligation(state.protocolId, action)
            }
        }
    }

    /**
     * Like withFrame, the stack frame is popped even if the block throws.
     */
    private fun <T> withDispatch(dispatchTo: String, elementType: ElementType, protocolId: String?, block: () -> T): T {
        enterStackFrame(DispatchElement(dispatchTo, elementType, protocolId))
        try {
            return block()
        } finally {
            exitStackFrame()
        }
    }

    /**
     * For a method call the receiver is already the first element of arguments, so the arity check
     * skips one parameter and one argument on each side. For a method with parameters [self, x]
     * called with [r, 5], only [x] and [5] are compared. The conversion step then zips all
     * arguments, including the receiver, with all parameters.
     */
    private fun runInvokeBuiltin(name: String, receiver: Value?, arguments: List<Value>, typeArguments: List<Type>): Value {
        fun getParams(type: Type): List<Pair<String, TypeOrTypeRef>> {
            // A generic builtin has no fixed parameter list. Its type constructor is applied to
            // the explicit type arguments and to the argument types, and the resulting function
            // type supplies the parameters.
            return when (type) {
                is FunctionType -> type.parameters
                is ConstructedFunctionType -> getParams(
                    type.typeConstructor(typeArguments, arguments.map { getType(it.type) }).getOrHandle(actualTypeFallback)
                        as FunctionType,
                )

                else -> throw CallTypeRuntimeErrorException(type)
            }
        }

        // Builtins without a receiver come from the global table, and method builtins come from
        // the table for the receiver's type. getValue throws if the name is absent.
        val builtin = if (receiver == null) Builtins.functions.getValue(name) else BuiltinsLookup[receiver.type].getValue(name)

        val offset = if (receiver != null) 1 else 0
        val params = getParams(builtin.type)
        checkArity(
            params.drop(offset),
            arguments.drop(offset),
            ::runInvokeBuiltinArity,
        )
        return withDispatch(name, ElementType.Builtin, null) {
            builtin.apply(this, arguments.zip(params).map { (a, p) -> Creator.convertValue(p.second, a) }, typeArguments)
        }
    }

    /**
     * The notification type's name is used as the destination. Each argument is type-checked and
     * converted against the declared parameter, and the event records the calling protocol's id
     * taken from the reference bound to this.
     */
    override fun runNotify(callee: Value, arguments: List<Value>, resume: String?): Value {
        if (callee is NotificationValue) {
            val calleeType = getType(callee.type) as NotificationType
            checkArity(calleeType.function.parameters, arguments, ::runNotifyArity)

            val destination = calleeType.name
            val argumentValues = calleeType.function.parameters.zip(arguments).map { (p, a) ->
                Creator.checkType(p.first, p.second, a)
                Creator.convertValue(p.second, a)
            }

            onNotify(destination, argumentValues, runSelf().name, resume)

            return UnitValue
        } else {
            throw NotifyTypeRuntimeErrorException(callee.type)
        }
    }

    open fun runInvoke(callee: Value, arguments: List<Value>) = runInvoke(null, callee, arguments, listOf())

    @Suppress("LongMethod", "CyclomaticComplexMethod")
    override fun runInvoke(receiver: Value?, callee: Value, arguments: List<Value>, typeArguments: List<Type>): Value {
        // Dispatch depends on the callee's kind. Functions run in a fresh frame; builtins go
        // through the table lookup with the receiver prepended to the arguments; union prototypes
        // act as single-argument constructors, and arguments.single() throws unless exactly one
        // argument is given.
        return when (callee) {
            is FunctionValue -> {
                // Called on a protocol, a function's parent frame holds only "this", so it cannot
                // reach the variables it captured. Otherwise its captured frame is the parent.
                val parent = when (receiver) {
                    is ProtocolReferenceValue -> makeThisFrame(receiver)
                    else -> callee.frame
                }
                withFrame(VariableFrame(parent, false)) {
                    runInvokeLambda(callee, arguments, receiver)
                }
            }

            is BuiltinReference -> {
                runInvokeBuiltin(callee.name, receiver, listOfNotNull(receiver) + arguments, typeArguments)
            }

            is UnionProto -> {
                runCreateUnion(callee, arguments.single())
            }

            else -> throw CallTypeRuntimeErrorException(callee.type)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : Proto<*>> runLoadProto(ref: ProtoRef): T =
        kernel.getProto(ref.id) as? T ?: throw UnknownPrototypeRuntimeErrorException(ref.id)

    private fun getType(type: Type) = kernel.getType(type) ?: throw UnknownTypeRuntimeErrorException(type)

    override fun runCheck(name: String, type: Type, value: Value): Value {
        Creator.checkType(name, type, value)
        return Creator.convertValue(type, value)
    }

    /**
     * Both bounds are inclusive. A runtime time exactly equal to from or until is accepted.
     */
    private fun checkTimeConstraints(from: Instant?, until: Instant?) {
        // Both bounds are checked independently; a null bound places no limit on that side.
        if (from != null && runtimeTime.isBefore(from)) {
            throw ActionNotYetValidRuntimeErrorException(from)
        }

        if (until != null && runtimeTime.isAfter(until)) {
            throw ActionValidityExpiredRuntimeErrorException(until)
        }
    }

    /**
     * Action prototypes are stored under the protocol type name and the action name joined by a
     * slash, for example "Loan/repay".
     */
    private fun getActionProto(protocolValue: ProtocolValue, action: String): ActionProto {
        val name = protocolValue.type.name + "/" + action
        return kernel.getProto(name) as ActionProto?
            ?: throw UndefinedActionRuntimeErrorException(action, protocolValue.type.typeId)
    }

    /**
     * The given agents are fixed only for this one selection. Without this wrapper, runSelect
     * resolves agents from multiAgent and leaves them set.
     */
    override fun runSelectInternal(receiver: Value, action: String, agents: List<Agent>, arguments: List<Value>, protocolVersion: Long?): Value {
        return withAgents(agents) { runSelect(receiver, action, arguments, protocolVersion) }
    }

    /**
     * A non-null expected version must equal the stored version, which lets a caller reject a
     * selection made against a stale view of the protocol.
     */
    override fun runSelect(receiver: Value, action: String, arguments: List<Value>, protocolVersion: Long?): Value {
        val protocolState = resolveProtocolState(receiver) ?: error("Running select on non-protocol")
        if (protocolVersion != null && protocolVersion != protocolState.version) {
            throw ProtocolVersionMismatchRuntimeErrorException(protocolVersion, protocolState.version)
        }
        val actionProto = getActionProto(protocolState.value, action)
        val actionValue = toValue(actionProto, protocolState.value.toReference())
        // Party lookups such as this.buyer are evaluated in a this-frame, because the caller's
        // frame may not bind "this".
        val agentPartyValues = withFrame(makeThisFrame(receiver)) {
            getAgentPartyValues(receiver, actionProto.type as ActionType)
        }
        checkTimeConstraints(actionValue.validFrom, actionValue.validUntil)
        // The selection event is appended after the party, agent and time checks pass, and before
        // the action body runs.
        onActionSelected(protocolState.protocolId, action, arguments)
        val result = withFrame(actionValue.frame) {
            runSelectResult(actionProto, arguments, agentPartyValues, protocolState)
        }
        // The result is checked against the declared return type before any obligation task is
        // removed. A wrongly typed result therefore leaves the task pending.
        Creator.checkType(actionValue.type.name, (actionProto.type as ActionType).returnType, result)
        if (actionValue.obligation) {
            val state = getExistingState(protocolState.id)
            // Taking an obligation removes its pending task, so it is no longer tracked as due.
            // Taking a non-obligation, or an obligation with no task, changes no tasks.
            if (state.tasks.containsKey(action)) {
                // notify taken obligation
                val taskId = state.tasks[action] ?: error("Attempted to delete task for unknown action '$action'")
                onRemoveTask(state.protocolId, action, taskId)
            }
        }
        return Creator.convertValue((actionProto.type as ActionType).returnType, result)
    }

    /**
     * External parties are represented by null, since they are not stored on the protocol. The
     * result is the party values of the acting agents, which afterwards are always non-null
     * because resolveMultiAgent either sets them or throws.
     */
    private fun getAgentPartyValues(receiver: Value, actionType: ActionType): List<PartyValue> {
        val actionName = actionType.name.substringAfterLast('/')
        val actionPartyNames = actionType.actionParties()
        val unanimous = actionType.unanimous

        val actionPartyValues = actionPartyNames.map { (name, external) ->
            if (external) null else runGetValue(receiver, name) as PartyValue
        }

        if (agents == null) {
            resolveMultiAgent(actionName, actionPartyValues, unanimous)
        } else {
            checkAgents(actionName, actionPartyValues, unanimous)
        }
        return agents!!.map { it.partyValue }
    }

    /**
     * The action is matched to exactly one party of multiAgent, and that single agent is stored in
     * the agents field. In the non-unanimous case, action parties [buyer, seller] against
     * multiAgent parties [seller] resolve to seller. If both parties are present, or neither is,
     * the filter does not leave exactly one and resolution throws.
     */
    private fun resolveMultiAgent(actionName: String, actionPartyValues: List<PartyValue?>, unanimous: Boolean) {
        val agent = if (unanimous) {
            if (actionPartyValues.size != 1) {
                throw PartyArityRuntimeErrorException(actionPartyValues.size, 1)
            } else {
                val actionPartyValue = actionPartyValues.single()
                // An external party can be matched only when multiAgent holds exactly one agent.
                if (actionPartyValue == null) {
                    if (multiAgent.isSingle) multiAgent.single() else null
                } else if (multiAgent.parties.any { it == actionPartyValue }) {
                    multiAgent.single(actionPartyValue)
                } else {
                    null
                }
            }
        } else {
            actionPartyValues
                .filterNotNull()
                .filter { multiAgent.parties.contains(it) }
                .takeIf { it.size == 1 }
                ?.let { multiAgent.single(it.single()) }
        }
        if (agent != null) {
            agents = listOf(agent)
        } else {
            throw MultiAgentResolutionRuntimeErrorException(multiAgent.parties.map { it.value }, actionName, runSelf().type.typeId)
        }
    }

    /**
     * Given agents are checked against the action's parties. Unanimous actions need one agent per
     * action party, compared by position, where an external (null) slot accepts any agent. Other
     * actions need exactly one agent, whose party must be one of the action's parties.
     */
    private fun checkAgents(actionName: String, actionPartyValues: List<PartyValue?>, unanimous: Boolean) {
        val agentPartyValues = agents!!.map { it.partyValue }
        val valid = if (unanimous) {
            if (agentPartyValues.size != actionPartyValues.size) {
                throw PartyArityRuntimeErrorException(actionPartyValues.size, agentPartyValues.size)
            }
            agentPartyValues.zip(actionPartyValues).all { (agentParty, actionParty) ->
                actionParty == null || actionParty == agentParty
            }
        } else {
            val agentPartyValue = agentPartyValues.singleOrNull()
                ?: throw PartyArityRuntimeErrorException(1, agentPartyValues.size)
            actionPartyValues.any { agentPartyValue == it }
        }
        if (!valid) {
            throw IllegalActionInvocationRuntimeErrorException(
                agentPartyValues.map { it.value },
                actionName,
                runSelf().type.typeId,
            )
        }
    }

    /**
     * A copy is returned and the original struct is left unchanged. Each override must name a
     * declared member and pass that member's type check; members not named keep their old slot
     * values.
     */
    override fun runWith(receiver: Value, values: Map<String, Value>): Value {
        val struct = receiver as StructValue
        val type = getType(struct.type) as StructType
        return StructValue(
            struct.protoRef,
            struct.slots.toMutableMap().apply {
                for ((name, value) in values) {
                    val expectType = type.findMember(name)?.type ?: throw UnknownFieldSetRuntimeErrorException(name, type.typeId)
                    Creator.checkType(name, expectType, value)
                    put(name, Creator.convertValue(expectType, value))
                }
            },
        )
    }

    override fun runCreateStruct(proto: StructProto, values: Map<String, Value>) = Creator.createStruct(proto, values)

    override fun runCreateUnion(proto: UnionProto, value: Value) = Creator.createUnion(proto, value)

    /**
     * The validity expressions run in the protocol's this-frame, so they can depend on protocol
     * members. The returned action body frame is a child of that this-frame.
     */
    private fun toValue(action: ActionProto, parent: ProtocolReferenceValue) = makeThisFrame(parent).let { frame ->
        val (validFrom, validUntil) = withFrame(frame) {
            runOp(action.validFrom) to runOp(action.validUntil)
        }
        ActionValue(
            action.toRef(),
            action.obligation,
            validFrom.toValueAsInstant(),
            validUntil.toValueAsInstant(),
            VariableFrame(frame, false),
        )
    }

    override fun runCreateProtocol(proto: ProtocolProto, parties: List<PartyValue>, arguments: List<Value>): ProtocolReferenceValue {
        // Protocols created at run time get a fresh kernel id and are published by appending a
        // creation event.
        return runCreateProtocol(proto, parties, arguments, kernel.protocolId()) { onProtocolCreated(it) }
    }

    /**
     * Publishing happens before the body and constructor run, so the creation event precedes any
     * events they emit. skipCtor runs only the body ops. Obligations are scheduled against the
     * initial state once construction finishes.
     */
    fun runCreateProtocol(proto: ProtocolProto, parties: List<PartyValue>, arguments: List<Value>, id: String, skipCtor: Boolean = false, publish: (ProtocolValue) -> Unit): ProtocolReferenceValue {
        val statesValue = toStatesValue(runOp(proto.states))
        // Later entries win on key collisions. A state whose name equals a variable or party name
        // replaces it, and "currentState" and "states" always hold the states entries.
        val protocolFrameValues = buildMap {
            this["this"] = ProtocolReferenceValue(id, (proto.type as ProtocolType).typeId)
            putAll(protocolFrameValues(proto, parties, arguments))
            putAll(protocolStatesValues(statesValue))
        }
        val value = ProtocolValue(
            id,
            proto.toRef(),
            ImmutableFrame(protocolFrameValues),
        )
        publish(value)

        withDispatch((proto.type as ProtocolType).name, ElementType.Constructor, id) {
            initProtocolBody(proto, value, skipCtor)
        }

        initProtocolObligations(proto, value, statesValue)

        return value.toReference()
    }

    private fun checkArity(
        expected: Collection<*>,
        actual: Collection<*>,
        exception: (expected: Int, actual: Int) -> RuntimeErrorException,
    ) {
        if (expected.size != actual.size) {
            throw exception(expected.size, actual.size)
        }
    }

    /**
     * Arguments are matched to declared variables by position, and parties likewise. In the
     * returned map a variable overrides a party of the same name.
     */
    private fun protocolFrameValues(proto: ProtocolProto, parties: List<PartyValue>, arguments: List<Value>): Map<String, Value> {
        val type = proto.type as ProtocolType
        checkArity(type.variables, arguments, ::protocolVariablesArity)
        val variablesMap = type.variables.zip(arguments) { v, a ->
            Creator.checkType(v.name, v.type, a)
            v.name to Creator.convertValue(v.type, a)
        }.toMap()
        checkArity(type.parties, parties, ::protocolPartiesArity)
        val partiesMap = type.parties.zip(parties).toMap()
        return partiesMap + variablesMap
    }

    private fun protocolStatesValues(statesValue: StatesValue) = buildMap {
        this += statesValue.values.map { it.name to it.storageCopy() }
        // The first state marked INITIAL becomes the current state. If there is none, a
        // placeholder with an empty name is used, which runCheckState treats as matching any
        // required state.
        put("currentState", (statesValue.values.firstOrNull { it.modifier == StateModifier.INITIAL } ?: StateValue("", StateModifier.INITIAL)).storageCopy())
        put("states", statesValue)
    }

    /**
     * Body ops run first so that the members they define exist before the constructor is called.
     * The constructor is looked up by its reference's string form in the protocol frame and is
     * called with no arguments.
     */
    private fun initProtocolBody(proto: ProtocolProto, value: ProtocolValue, skipCtor: Boolean) {
        withFrame(value.frame) {
            (0 until proto.bodySize).forEach { index ->
                runOp(proto.getBody(index))
            }

            if (!skipCtor) {
                // lookup
                val ctor = proto.constructor.toRef()

                runInvokeLambda(runLoad(ctor.toString()), listOf(), null)
                runLoad("this")
            }
        }
    }

    /**
     * Scheduling uses the same state test as validActions, but reuses the already evaluated states
     * and the freshly built value, whose state is the initial one.
     */
    private fun initProtocolObligations(proto: ProtocolProto, value: ProtocolValue, statesValue: StatesValue) {
        proto.actions.forEach { actionName ->
            val actionProto = getActionProto(value, actionName)
            val actionReachable = actionProto.states.mapNotNull { statesValue.stateValueFor(it) }
            // if no states are specified, action is available in all states
            val actionAvailableInCurrentState = actionProto.states.isEmpty() ||
                actionReachable.any { it.name == value.state.name }

            if (actionProto.obligation && actionAvailableInCurrentState) {
                scheduleObligation(value.id, toValue(actionProto, value.toReference()))
            }
        }
    }

    /**
     * For methods, "this" is captured whenever the current frame defines it. Capture.All keeps the
     * live current frame rather than a snapshot. Capture.Lexicals copies the named values now, and
     * runLoad throws for any name not in scope; a captured lexical named "this" is overridden by
     * the method's this.
     */
    override fun runCreateFunction(proto: FunctionProto): FunctionValue  {
        val thisFrameMap = if ((proto.type as FunctionType).method && frame.load("this") != null) mapOf("this" to runLoad("this")) else mapOf()
        return FunctionValue(
            proto.toRef(),
            VariableFrame(
                when (val capture = proto.capture) {
                    FunctionProto.Capture.None -> ImmutableFrame(thisFrameMap)
                    FunctionProto.Capture.All -> frame
                    is FunctionProto.Capture.Lexicals -> ImmutableFrame(
                        capture.lexicals.map {
                            it to runLoad(it)
                        }.toMap() + thisFrameMap,
                    )
                },
                false,
            ),
        )
    }

    override fun runGetConst(proto: ConstProto) = proto.value

    /**
     * The notification keeps a child of the current frame, so it can see the names defined where
     * it was created.
     */
    override fun runCreateNotification(proto: NotificationProto) = NotificationValue(proto.toRef(), VariableFrame(frame, false))

    /**
     * Both operands arrive already evaluated, so any short-circuiting has to happen before this
     * call.
     */
    override fun runOr(lhs: Value, rhs: Value): BooleanValue {
        return if (lhs is BooleanValue && rhs is BooleanValue) {
            BooleanValue(lhs.value || rhs.value)
        } else {
            throw OperandIncompatibilityRuntimeErrorException(Operation.or, typeOf(lhs), typeOf(rhs))
        }
    }

    override fun runAnd(lhs: Value, rhs: Value): BooleanValue {
        return if (lhs is BooleanValue && rhs is BooleanValue) {
            BooleanValue(lhs.value && rhs.value)
        } else {
            throw OperandIncompatibilityRuntimeErrorException(Operation.and, typeOf(lhs), typeOf(rhs))
        }
    }

    /**
     * Equality relies on each Value's own equals, so the result follows whatever equality the
     * value classes define.
     */
    override fun runEq(lhs: Value, rhs: Value) = BooleanValue(lhs == rhs)

    override fun runNe(lhs: Value, rhs: Value): BooleanValue = BooleanValue(lhs != rhs)

    /**
     * Returns unwind as an exception. The frame helpers' finally blocks restore frames and stack
     * entries on the way out until a caller catches EvalReturn.
     */
    override fun runResult(value: Value): Value = throw EvalReturn(value)

    /**
     * With no agents fixed, a single-agent multiAgent supplies its agent. Otherwise an agent is
     * built from the user id and the first party, and first throws if there are no parties.
     */
    override fun getAgents(): List<Agent> {
        return agents ?: if (multiAgent.isSingle) {
            listOf(multiAgent.single())
        } else {
            listOf(Agent(multiAgent.userId, multiAgent.parties.first()))
        }
    }

    /**
     * Migration events and task events are attributed to the system agent. Protocol events use
     * getAgents, the agents acting for the current selection.
     */
    fun onMigrate(migrationVersion: String) {
        val event = OnMigrationEvent.of(agents = SYSTEM_AGENT, migrationVersion = migrationVersion)
        kernel.appendEvent(event)
    }

    fun onProtocolMigrate(protocol: ProtocolValue, migration: String) {
        val event = OnProtocolMigrationEvent.of(runtimeTime, SYSTEM_AGENT, protocol.id, protocol, migration)
        kernel.appendEvent(event)
    }

    private fun onProtocolCreated(value: ProtocolValue) {
        kernel.appendEvent(OnProtocolCreated.of(runtimeTime, getAgents(), value.id, value))
    }

    private fun onActionSelected(protocolId: String, action: String, arguments: List<Value>) {
        kernel.appendEvent(OnActionSelected.of(runtimeTime, getAgents(), protocolId, action, arguments))
    }

    private fun onProtocolUpdated(protocolId: String, key: String, newValue: Value, oldValue: Value?) {
        kernel.appendEvent(OnProtocolUpdated.of(runtimeTime, getAgents(), protocolId, key, newValue, oldValue))
    }

    private fun onProtocolBecome(protocolId: String, become: StateValue) {
        kernel.appendEvent(OnProtocolBecome.of(runtimeTime, getAgents(), protocolId, become))
    }

    private fun onNotify(name: String, arguments: List<Value>, protocolId: String, resume: String?) {
        kernel.appendEvent(OnNotifyEvent.of(runtimeTime, getAgents(), name, arguments, protocolId, resume))
    }

    private fun onScheduleTask(protocolId: String, task: Task) {
        kernel.appendEvent(OnTaskScheduled.of(agents = SYSTEM_AGENT, protocolId = protocolId, task = task))
    }

    /**
     * This is public so that code outside the runtime can also remove a task by protocol, action
     * and task id.
     */
    fun onRemoveTask(protocolId: String, action: String, taskId: String) {
        kernel.appendEvent(OnTaskRemoved.of(agents = SYSTEM_AGENT, protocolId = protocolId, action = action, taskId = taskId))
    }

    override fun setSession(session: SessionKernel) = actor.setSession(session)

    companion object {
        private val SYSTEM_AGENT = listOf(Agent.SYSTEM)
    }
}
