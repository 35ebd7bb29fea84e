/*
 * Runs NPL program operations against the protocols and prototypes held by the session. It
 * evaluates ops through an Evaluator, keeps the variable frames, invokes functions and builtins,
 * and creates protocols and runs their actions with party and agent authorization. Three pieces of
 * state are swapped in for the length of a call by a save-set-restore helper and put back in a
 * finally block: the current frame, the agents and the generic substitutor. Running an action goes
 * through these steps: version check, materializing the action, resolving agents, checking
 * argument protocol access and time constraints, binding values into the action frame, dispatching
 * the body, checking the result and rescheduling obligations. Stack frames, activation frames, the
 * protocol access context and wrapping of errors are handed to the actor.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.authentication.TokenUtils
import com.valrenia.npl.lang.ActionProto
import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.Agent
import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.BuiltinReference
import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.ConstProto
import com.valrenia.npl.lang.Creator
import com.valrenia.npl.lang.DateTimeValue
import com.valrenia.npl.lang.DispatchElement
import com.valrenia.npl.lang.ElementLocation
import com.valrenia.npl.lang.ElementType
import com.valrenia.npl.lang.EnumProto
import com.valrenia.npl.lang.Evaluator
import com.valrenia.npl.lang.FunctionProto
import com.valrenia.npl.lang.FunctionType
import com.valrenia.npl.lang.FunctionValue
import com.valrenia.npl.lang.GenericSubstitutor
import com.valrenia.npl.lang.IdentifierProto
import com.valrenia.npl.lang.IdentifierValue
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.Notification
import com.valrenia.npl.lang.NotificationId
import com.valrenia.npl.lang.NotificationProto
import com.valrenia.npl.lang.NotificationType
import com.valrenia.npl.lang.NotificationValue
import com.valrenia.npl.lang.Op
import com.valrenia.npl.lang.Parameter
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.StateModifier
import com.valrenia.npl.lang.StateValue
import com.valrenia.npl.lang.StatesProto
import com.valrenia.npl.lang.StatesType
import com.valrenia.npl.lang.StatesValue
import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.Task
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.TypeParameter
import com.valrenia.npl.lang.UnionProto
import com.valrenia.npl.lang.UnitValue
import com.valrenia.npl.lang.UnknownType
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.builtins.BuiltinValue
import com.valrenia.npl.lang.runtime.builtins.Builtins
import com.valrenia.npl.naming.TaggerUtils
import com.valrenia.npl.naming.TypeNameUtils

import java.time.Instant

import javax.naming.OperationNotSupportedException

import kotlin.reflect.KMutableProperty0

/**
 * Runtime of NPL programs: protocols, actions, functions and values.
 *
 * Execution callbacks (stack frames, activation frames, errors) are delegated to the [IExecutionActor]; single ops
 * are evaluated by [Evaluator].
 */
open class Runtime(
    private val session: RuntimeSession,
    private val multiAgent: MultiAgent = MultiAgent.SYSTEM,
    private val actor: IExecutionActor = ReleaseActor(),
    private var frame: Frame = VariableFrame(),
) : IRuntime, IExecutionActor by actor, RuntimeDelegate {
    /**
     * Agents acting in the current action. A null value means none were supplied:
     * getAgentPartyValues then resolves one agent from multiAgent and resolveMultiAgent assigns it
     * here directly. withAgents sets the field for one call and restores the previous value
     * afterwards.
     */
    private var agents: List<Pair<Agent, PartyValue>>? = null

    /**
     * Substitutor for generic type parameters. runInvoke replaces it for the length of a function
     * body through withSubstitutor. checkAndConvert, matchArgumentsToParameters and runCheck read
     * it to turn parameter types into concrete types before checking them.
     */
    private var substitutor: GenericSubstitutor = GenericSubstitutor(emptyMap())

    /**
     * Built on first use from runOp, so the Evaluator receives this runtime only after
     * construction has finished.
     */
    private val evaluator by lazy { Evaluator(this) }

    /**
     * The clock is read from the session on every access. This class offers no way to set it.
     */
    override var runtimeTime: Instant
        get() = session.time
        set(time) {
            throw OperationNotSupportedException("Unable to change the kernel time")
        }

    /**
     * Always empty here. runNotify appends notifications to the session and never stores them in
     * this list.
     */
    override val notifications: List<Notification>
        get() = emptyList()

    /**
     * Assigning runtimeTime goes through the setter above. In this class that setter throws
     * OperationNotSupportedException, so the call ends in that exception.
     */
    override fun runSetTime(dateTime: DateTimeValue): DateTimeValue {
        return dateTime.apply { runtimeTime = value.toInstant() }
    }

    /**
     * The new frame has the current frame as its parent, so the block can read outer variables.
     * Variables it defines are dropped when the block returns.
     */
    override fun <T> withBlockFrame(block: (VariableFrame) -> T): T {
        return withFrame(VariableFrame(frame), block)
    }

    /**
     * Enters an activation frame through the actor, swaps in the given frame, runs the block and
     * then restores the previous frame. EvaluationException passes through unchanged. Any other
     * Exception is converted by error(ex) before it is thrown, and a JVM Error is wrapped in
     * UnrecoverableRuntimeErrorException. exitActivationFrame runs in finally, so every enter is
     * paired with an exit even when the block fails.
     */
    override fun <T, F : Frame> withFrame(
        frame: F,
        block: (F) -> T,
    ): T {
        enterActivationFrame(frame)
        try {
            return with(this::frame, frame, block)
        } catch (ex: EvaluationException) {
            throw ex
        } catch (ex: Exception) {
            throw error(ex)
        } catch (e: Error) {
            throw UnrecoverableRuntimeErrorException(e)
        } finally {
            exitActivationFrame()
        }
    }

    private fun <T> withAgents(
        agents: List<Pair<Agent, PartyValue>>,
        action: (List<Pair<Agent, PartyValue>>) -> T,
    ): T {
        // Sets the agents for the length of the action and restores the previous list afterwards,
        // including null.
        return with(this::agents, agents, action)
    }

    private fun <T> withSubstitutor(
        substitutor: GenericSubstitutor,
        block: (GenericSubstitutor) -> T,
    ): T {
        // Nested generic calls each install their own substitutor. The outer one comes back as
        // each call returns.
        return with(this::substitutor, substitutor, block)
    }

    /**
     * Saves the property, sets the new value, runs the block and restores the saved value in
     * finally, so nested calls unwind in reverse order. Example: agents is null, withAgents sets
     * [a], the block runs, and agents is null again afterwards even if the block threw. U : T lets
     * the block see the narrower type, such as a VariableFrame instead of a Frame.
     */
    private fun <T, U : T, R> with(
        property: KMutableProperty0<T>,
        value: U,
        block: (U) -> R,
    ): R {
        val orig = property.get()

        try {
            property.set(value)
            return block(value)
        } finally {
            property.set(orig)
        }
    }

    override fun typeOf(value: Value): TypeInstanceRef {
        return value.type
    }

    /**
     * Throws UnknownProtocolRuntimeErrorException when the session holds no state for the id.
     */
    override fun dereference(value: ProtocolReferenceValue): ProtocolState = getExistingProtocolState(value.id)

    /**
     * Returns null for anything that is not a protocol reference. runSelectAction turns that null
     * into an error.
     */
    private fun resolveProtocolState(value: Value): ProtocolState? =
        when (value) {
            is ProtocolReferenceValue -> dereference(value)
            else -> null
        }

    /**
     * Builds a read-only frame that holds only `this`. It is the parent for materialized action
     * frames and for agent resolution, and it is the frame of functions called on a protocol
     * receiver.
     */
    private fun makeThisFrame(value: Value): Frame =
        when (value) {
            is ProtocolReferenceValue -> ImmutableFrame(mapOf("this" to value))
            else -> error("Not a protocol")
        }

    private fun getExistingProtocolState(protocolId: ProtocolId): ProtocolState =
        session.getStateCopy(protocolId)
            ?: throw UnknownProtocolRuntimeErrorException(protocolId)

    override fun runOp(op: Op): Value {
        return evaluator.evaluate(op)
    }

    override fun runChunk(ops: List<Op>): Value {
        // Evaluates every op in order and returns the value of the last one. lastOrNull consumes
        // the whole lazy sequence, so no op is skipped. An empty list yields UnitValue.
        return ops.asSequence().map { runOp(it) }.lastOrNull() ?: UnitValue
    }

    override fun runRepeat(
        preamble: Op,
        condition: Op,
        body: Op,
    ): Value {
        // The preamble runs in the current frame, so variables it defines, such as a loop counter,
        // live on across iterations and are visible to the condition.
        runOp(preamble)
        // The condition must evaluate to a BooleanValue. Any other value fails the cast.
        while ((runOp(condition) as BooleanValue).value) {
            // Each iteration gets a fresh block frame, so variables defined in the body do not
            // carry over into the next iteration.
            withBlockFrame { runOp(body) }
        }
        return UnitValue
    }

    override fun runSelf(): ProtocolReferenceValue {
        return runLoad("this") as ProtocolReferenceValue
    }

    override fun runLoad(name: String): Value {
        // A missing variable throws instead of yielding null, so every load either returns a value
        // or fails.
        return frame.load(name) ?: throw UndefinedVariableRuntimeErrorException(name)
    }

    override fun runStore(
        name: String,
        value: Value,
        define: Boolean,
    ): Value {
        // Only a VariableFrame accepts stores. define is passed through as the store's third
        // argument, and an ImmutableFrame, such as a protocol or `this` frame, rejects the store.
        // The result is always UnitValue, whatever store returns.
        return when (frame) {
            is VariableFrame -> when {
                define -> (frame as VariableFrame).store(name, value, true)
                else -> (frame as VariableFrame).store(name, value, false)
            }
            is ImmutableFrame -> throw UnsupportedOperationException("Attempt to execute 'runStore' on an immutable frame")
        }.let { UnitValue }
    }

    override fun runGetValue(
        receiver: Value,
        key: String,
    ): Value {
        // Reads a protocol property, a struct slot or a named state, or creates an enum variant.
        // Any other receiver throws PropertyAccessRuntimeErrorException.
        when (receiver) {
            is ProtocolReferenceValue -> {
                val receiverValue = dereference(receiver).value
                // If the key is missing, the error names the protocol's declared type when the
                // session knows the prototype, and UnknownType otherwise.
                return receiverValue.frame.load(key, false) ?: run {
                    val proto = session.getProto(receiverValue.type.protoId) as ProtocolProto?
                    if (proto != null) {
                        throw UndefinedPropertyRuntimeErrorException(key, proto.actualType)
                    } else {
                        throw UndefinedPropertyRuntimeErrorException(key, UnknownType)
                    }
                }.also {
                    // Party values are returned without a check. Any other property value requires
                    // that the accessing parties can access the receiver. Those are the current
                    // access context, or the receiver's own parties when that context is empty.
                    if (it !is PartyValue) {
                        val accessingParties =
                            currentProtocolAccessContext().ifEmpty {
                                partiesAndObserversFor(receiverValue).parties
                            }
                        checkIllegalProtocolAccess(
                            receiver,
                            accessingParties,
                            "via '${receiverValue.id}' property '$key'",
                        )
                    }
                }
            }

            is StructValue ->
                return receiver.slots[key]
                    ?: throw UndefinedPropertyRuntimeErrorException(key, receiver.type.resolved)

            is StatesValue -> return receiver.stateValueFor(key)
                ?: throw UndefinedPropertyRuntimeErrorException(key, receiver.type.resolved)

            is EnumProto ->
                return Creator.createEnum(receiver, key)

            else -> throw PropertyAccessRuntimeErrorException(key, receiver.type.resolved)
        }
    }

    /**
     * Only protocol properties can be written. The key must be an assignable member of the
     * protocol type and the value must pass its type check.
     */
    override fun runPutValue(
        receiver: Value,
        key: String,
        value: Value,
    ): Value {
        when (receiver) {
            is ProtocolReferenceValue -> {
                val state = dereference(receiver)
                val type = getType(state.value.type) as ProtocolType
                // The member lookup and the type check come before the session update, so a failed
                // check leaves the protocol unchanged.
                type.assignableMembers.firstOrNull { it.name == key }
                    ?.apply { Creator.checkType(key, this.type, value) }
                    ?: throw UndefinedPropertyRuntimeErrorException(key, type)

                session.updateProtocolProperty(state.protocolValueId, key, value)
                return UnitValue
            }

            else -> throw IllegalPropertySetRuntimeErrorException(key, typeOf(receiver).toDisplayString())
        }
    }

    override fun runCheckState(states: List<StateValue>): BooleanValue {
        // Reads currentState through runGetValue on `this`, so the read takes the same path as any
        // other protocol property read.
        val curr = runGetValue(runSelf(), "currentState") as StateValue

        return when {
            // An empty name is the unnamed initial state that protocolStatesValues uses when no
            // initial state is declared. It passes every guard.
            curr.name.isEmpty() ->
                BooleanValue(true)

            // An empty guard list means the operation is allowed in every state.
            states.isEmpty() ->
                BooleanValue(true)

            // Otherwise the current state must match one of the guards by name. Example: guards
            // [open, pending] and current state closed throws with closed and [open, pending].
            states.firstOrNull { it.name == curr.name } != null ->
                BooleanValue(true)

            else ->
                throw IllegalProtocolStateRuntimeErrorException(curr.name, states.map { it.name })
        }
    }

    override fun runAssert(
        condition: Value,
        message: String,
    ): Value {
        // A true condition is returned as is. A non-boolean condition throws
        // NonBooleanAssertionRuntimeErrorException.
        return when (condition) {
            is BooleanValue -> if (condition.value) {
                condition
            } else {
                // The failure is reported against the first action, function or constructor in the
                // actor's callstack list. findEntryPoint gives its name, which is combined with
                // the message into an error id.
                val callstack = actor.callstack()
                // Assertions are not allowed outside of actions, constructors and functions
                val element =
                    callstack.first {
                        it.element.elementType == ElementType.Action ||
                            it.element.elementType == ElementType.Function ||
                            it.element.elementType == ElementType.Constructor
                    }
                val elementName = findEntryPoint(element, callstack)
                throw AssertionFailedRuntimeErrorException(
                    message,
                    Errors.requireId(elementName, message),
                )
            }

            else -> throw NonBooleanAssertionRuntimeErrorException(condition.type.resolved)
        }
    }

    /**
     * Names the element an assertion belongs to. A function takes its name from the first action
     * or constructor in the callstack through requireFunctionElementName, and keeps its own name
     * when there is none. Actions and constructors keep their own names.
     */
    private fun findEntryPoint(
        element: ElementLocation,
        callstack: List<ElementLocation>,
    ): String {
        fun isAction(other: ElementLocation) = other.element.elementType == ElementType.Action

        fun isConstructor(other: ElementLocation) = other.element.elementType == ElementType.Constructor

        return if (element.element.elementType == ElementType.Function) {
            // a function is named after the first action or constructor on the callstack
            val functionCaller = callstack.firstOrNull { isAction(it) || isConstructor(it) }
            functionCaller?.element?.requireFunctionElementName(element.element.elementName)
                ?: element.element.elementName
        } else {
            element.element.elementName
        }
    }

    override fun runBecome(name: String): UnitValue {
        // Transitions the protocol held in `this`.
        val self = runSelf()
        return runBecome(self, name)
    }

    private fun runBecome(
        protocolReference: ProtocolReferenceValue,
        targetStateName: String,
    ): UnitValue {
        val state = dereference(protocolReference)
        val curr = state.value.state
        // Becoming the current state does nothing, even when that state is final. Example: current
        // closed (FINAL) with target closed is a no-op, while target open throws
        // IllegalFinalStateTransitionRuntimeErrorException.
        if (curr.name == targetStateName) {
            // this is a no-op
        } else if (curr.modifier == StateModifier.FINAL) {
            throw IllegalFinalStateTransitionRuntimeErrorException(curr.name)
        } else {
            // The target must be a state declared in the protocol type's states. The session then
            // performs the transition.
            val type = getType(state.value.type) as ProtocolType
            val states = type.states.resolved as StatesType
            val targetState =
                states.stateValue(targetStateName)
                    ?: throw UnknownStateRuntimeErrorException(targetStateName)
            session.becomeProtocolState(state.protocolValueId, targetState)
        }
        return UnitValue
    }

    /**
     * Evaluates the prototype's states op. A StatesValue is returned as is. A StatesProto is
     * wrapped into a StatesValue of its type, and anything else is an error.
     */
    fun getStatesValue(proto: ProtocolProto): StatesValue {
        return when (val value = runOp(proto.states)) {
            is StatesValue -> value
            is StatesProto -> StatesValue(value.actualType.typeInstanceRef())

            else -> error("Invalid value type ${value.type} where StatesValue or StatesProto expected")
        }
    }

    /**
     * Lists the actions a protocol allows in its current state, each materialized against the
     * protocol. An action is kept when it has no state guards or when one of its guards resolves
     * to the current state.
     */
    private fun validActions(receiver: ProtocolValue): List<MaterializedAction> {
        val proto = runLoadProto<ProtocolProto>(receiver.type)
        val statesValue = getStatesValue(proto)
        return proto.actions
            .map { actionName ->
                getActionProto(receiver, actionName)
            }.filter { actionProto ->
                val stateGuards = actionProto.states.mapNotNull { statesValue.stateValueFor(it) }
                actionProto.states.isEmpty() ||
                    stateGuards.any {
                        it.name == receiver.state.name
                    }
            }.map { action ->
                materialize(action, receiver.toReference())
            }
    }

    /**
     * Same list as validActions, reduced to actions marked as obligations.
     */
    fun validObligations(receiver: ProtocolValue): List<MaterializedAction> = validActions(receiver).filter { it.obligation }

    /**
     * Invokes [block] in a stack frame dispatched to [dispatchTo], with [ctx] as protocol access context if given.
     */
    internal fun <T> withDispatch(
        dispatchTo: String,
        elementType: ElementType,
        protocolId: ProtocolId?,
        ctx: List<PartyValue>? = null,
        block: () -> T,
    ): T {
        // The access context is pushed before the stack frame is entered, and both are undone in
        // finally. A null ctx leaves the current context as it is. Unlike withFrame, a JVM Error
        // is not wrapped here.
        if (ctx != null) pushProtocolAccessContext(ctx)
        enterStackFrame(DispatchElement(dispatchTo, elementType, protocolId))
        try {
            return block()
        } catch (ex: EvaluationException) {
            throw ex
        } catch (ex: Exception) {
            throw error(ex)
        } finally {
            if (ctx != null) popProtocolAccessContext()
            exitStackFrame()
        }
    }

    /**
     * Calls a builtin by name, with the receiver as the first argument. The arity check drops the
     * receiver from both sides. Example: receiver r with arguments [a, b] against parameters
     * [self, x, y] compares [x, y] with [a, b]. A callee type that is not a FunctionType throws
     * CallTypeRuntimeErrorException.
     */
    private fun runInvokeBuiltin(
        name: String,
        receiver: Value?,
        baseArguments: List<Value>,
        typeArguments: List<TypeInstanceRef>,
    ): Value {
        val protoId = ProtoId.parse(name)
        val protoRef = ProtoRef(name)

        // The implementation is looked up in the builtin table by the parsed prototype id. The
        // prototype from the session supplies the function type.
        val callee = BuiltinValue(Builtins.getFunctions().getValue(protoId), protoRef)

        val proto = runLoadProto<FunctionProto>(protoRef)
        val calleeType = proto.actualType as? FunctionType

        // skip is 1 only when a receiver is present. It keeps that receiver out of the arity
        // count.
        val skip = if (receiver != null) 1 else 0
        // At builtin level, the receiver is just another argument
        val arguments = baseArguments.let { if (receiver != null) listOf(receiver) + it else it }

        if (calleeType?.parameters != null) {
            checkArity(calleeType.parameters.drop(skip), arguments.drop(skip), calleeType.isVararg)
            return withDispatch(name, ElementType.Builtin, null) {
                // The receiver is already the first argument, so it is not handed on again.
                RuntimeBuiltinInvocation(callee, this, null, arguments, typeArguments)()
            }
        } else {
            throw CallTypeRuntimeErrorException(proto.actualType)
        }
    }

    /**
     * Unlike the private overload, the receiver stays separate. The arguments are type-checked and
     * varargs are packed through matchArgumentsToParameters, and only the values are passed on, in
     * parameter order.
     */
    internal fun runInvokeBuiltin(
        name: String,
        funType: FunctionType,
        receiver: Value?,
        arguments: List<Value>,
        typeArguments: List<TypeInstanceRef>,
    ): Value {
        val protoId = ProtoId.parse(name)
        val implementation = Builtins.getFunctions().getValue(protoId)

        val rawMappings = matchArgumentsToParameters(arguments, funType.parameters, funType.isVararg)
        val rawArgs = rawMappings.unzip().second

        return withDispatch(name, ElementType.Builtin, null) {
            RuntimeNativeInvocation(implementation, this, receiver, rawArgs, typeArguments)()
        }
    }

    /**
     * Pairs each argument with its parameter name after checking it against the parameter type,
     * with generic parameters substituted first. zip stops at the shorter list, so callers must
     * have checked arity beforehand.
     */
    private fun checkAndConvert(
        arguments: List<Value>,
        parameters: List<Parameter>,
    ): List<Pair<String, Value>> {
        // zip will omit the vararg parameter that's why we populate the array with the vararg parameter.
        return arguments.zip(parameters) { argument, parameter ->
            val substitutedType = substitutor.substituteTypeRef(parameter.type)
            Creator.checkType(parameter.name, substitutedType, argument)
            parameter.name to argument
        }
    }

    /**
     * Checks arity, then type-checks each argument. For a vararg function, the trailing arguments
     * are packed into one list bound to the last parameter. Example: parameters [a, b, rest] with
     * arguments [1, 2, 3, 4, 5] gives a=1, b=2 and rest=[3, 4, 5], since varargCount is 5 - 3 + 1
     * = 3. With arguments [1, 2], rest is an empty list.
     */
    internal fun matchArgumentsToParameters(
        arguments: List<Value>,
        parameters: List<Parameter>,
        isVararg: Boolean,
    ): List<Pair<String, Value>> {
        checkArity(parameters, arguments, isVararg)
        if (!isVararg) {
            return checkAndConvert(arguments, parameters)
        } else {
            val regularRawMappings =
                checkAndConvert(
                    arguments = arguments.take(parameters.size - 1),
                    parameters = parameters.take(parameters.size - 1),
                )

            val varargArguments = arguments.drop(parameters.size - 1)
            val varargCount = arguments.size - parameters.size + 1
            // create a list of parameters from varargs as it requires a parameter for
            // every argument during type checking.
            val varParams = MutableList(varargCount) { parameters.last() }
            // Each vararg argument is checked against the last parameter's type, through one copy
            // of that parameter per argument.
            val varargRawMappings = checkAndConvert(varargArguments, varParams)

            val nativeList =
                Creator.createList(
                    varargRawMappings.map { it.second },
                    substitutor.substituteTypeRef(parameters.last().type),
                )
            val varargListMapping = parameters.last().name to nativeList
            return regularRawMappings.plus(varargListMapping)
        }
    }

    override fun runNotify(
        callee: Value,
        arguments: List<Value>,
        resume: String?,
    ): Value {
        // Only notification values can be sent. Any other callee throws
        // NotifyTypeRuntimeErrorException.
        if (callee !is NotificationValue) {
            throw NotifyTypeRuntimeErrorException(callee.type.resolved)
        }
        val calleeType = getType(callee.type) as NotificationType
        checkArity(calleeType.function.parameters, arguments)
        // Arguments are checked against the declared parameter types without generic substitution.
        val validatedArguments =
            arguments.zip(calleeType.function.parameters, { argument, parameter ->
                Creator.checkType(parameter.name, parameter.type, argument)
                return@zip argument
            })

        // Builds the record with a random id, the current runtime time and the acting agents, plus
        // `this` as the sender. It therefore needs a frame where `this` is defined.
        val notification =
            Notification(
                NotificationId.randomUUID(),
                runtimeTime,
                getAgents(),
                ProtoId.parse(calleeType.typeId),
                validatedArguments,
                runSelf().id,
                resume,
            )

        // The notification goes only to the session and is never added to the notifications list
        // above.
        session.appendNotification(notification)

        return UnitValue
    }

    override fun runInvoke(
        callee: Value,
        arguments: List<Value>,
    ): Value {
        return runInvoke(null, callee, arguments, emptyList())
    }

    /**
     * Dispatches on the callee: user functions, builtin references and union prototypes. Any other
     * callee throws CallTypeRuntimeErrorException.
     */
    override fun runInvoke(
        receiver: Value?,
        callee: Value,
        arguments: List<Value>,
        typeArguments: List<TypeInstanceRef>,
    ): Value {
        return when (callee) {
            is FunctionValue -> {
                // Calling on a protocol receiver binds only `this`. Otherwise the function's
                // captured frame is used. Either way a new VariableFrame on top holds the call's
                // own variables.
                val nextFrame =
                    if (receiver is ProtocolReferenceValue) {
                        makeThisFrame(receiver)
                    } else {
                        callee.frame
                    }
                withFrame(VariableFrame(nextFrame, isolation = false)) { functionFrame ->
                    val proto = runLoadProto<FunctionProto>(callee.protoRef)

                    // Template parameters are rebuilt under the prototype's type name. The
                    // substitutor built from them and the given type arguments resolves the
                    // function's generic types.
                    val templateParameters =
                        proto.actualType.typeParameters.map { typeParameter ->
                            TypeParameter(
                                proto.type.name,
                                (typeParameter as TypeParameter).templateParameter,
                            )
                        }
                    val substitutor = GenericSubstitutor.from(templateParameters, typeArguments)
                    val result =
                        withSubstitutor(substitutor) {
                            RuntimeInvokeWithSubstitutor(
                                proto,
                                this,
                                callee,
                                receiver,
                                arguments,
                                typeArguments,
                                functionFrame,
                            )(it)
                        }
                    // The declared result type is substituted with the same substitutor before
                    // checking. A generic result is therefore checked against the concrete type
                    // argument.
                    val actualResult =
                        substitutor.substituteTypeRef(proto.actualType.result)
                    Creator.checkType(callee.type.name, actualResult, result)
                    result
                }
            }
            is BuiltinReference -> {
                return runInvokeBuiltin(callee.name, receiver, arguments, typeArguments)
            }
            is UnionProto -> {
                // A union is built from exactly one argument. single() throws when there are zero
                // or more than one.
                runCreateUnion(callee, arguments.single(), typeArguments)
            }
            else -> throw CallTypeRuntimeErrorException(callee.type.resolved)
        }
    }

    /**
     * Only a missing prototype raises UnknownPrototypeRuntimeErrorException here. T is erased, so
     * the cast does not verify the kind of prototype.
     */
    override fun <T : Proto<*>> runLoadProto(ref: ProtoRef): T {
        return (session.getProto(ref.protoId) as? T) ?: throw UnknownPrototypeRuntimeErrorException(ref.protoId)
    }

    override fun getType(protoRef: ProtoRef): Type {
        return session.getType(protoRef) ?: throw UnknownTypeRuntimeErrorException(protoRef.prototypeId)
    }

    override fun runCheck(
        name: String,
        type: TypeInstanceRef,
        value: Value,
    ): Value {
        // Substitutes generic parameters first, so a check inside a generic function body uses the
        // concrete type argument currently installed.
        val actualType = substitutor.substituteTypeRef(type)
        Creator.checkType(name, actualType, value)
        return value
    }

    /**
     * A null bound leaves that side open. Both bounds are inclusive. Example: with from = 10:00,
     * now = 10:00 passes and 09:59 throws ActionNotYetValidRuntimeErrorException.
     */
    private fun checkTimeConstraints(
        from: Instant?,
        until: Instant?,
    ) {
        val now = runtimeTime

        if (from != null && now.isBefore(from)) {
            throw ActionNotYetValidRuntimeErrorException(from)
        }
        if (until != null && now.isAfter(until)) {
            throw ActionValidityExpiredRuntimeErrorException(until)
        }
    }

    private fun getActionProto(
        protocolValue: ProtocolValue,
        actionName: String,
    ): ActionProto {
        val prototypeId = protocolValue.type.prototypeId
        // The action's prototype id is derived from the protocol's prototype id and the action
        // name. A missing action throws UndefinedActionRuntimeErrorException naming the protocol
        // prototype.
        val actionTypeName = TypeNameUtils.buildTypeName(prototypeId, actionName)
        val actionProtoId = ProtoId.parse(actionTypeName)
        return session.getProto(actionProtoId) as ActionProto?
            ?: throw UndefinedActionRuntimeErrorException(actionName, ProtoId.parse(prototypeId))
    }

    // runSelectInternal is like runSelectAction (and implemented in terms of it) but also takes agents list
    override fun runSelectInternal(
        receiver: Value,
        action: String,
        agents: List<Pair<Agent, PartyValue>>,
        arguments: List<Value>,
        protocolVersion: Long?,
    ): Value {
        // Agents are set only for the duration of the action. When no agents are given, they are
        // resolved from the multi-agent later.
        return withAgents(agents) {
            runSelectAction(receiver, action, arguments, protocolVersion)
        }
    }

    override fun runSelectAction(
        receiver: Value,
        action: String,
        arguments: List<Value>,
        protocolVersion: Long?,
    ): Value {
        // A receiver that is not a protocol reference ends with an error.
        val protocolState =
            resolveProtocolState(receiver)
                ?: error("Running select on non-protocol")

        // Optimistic concurrency control: check version if provided
        if (protocolVersion != null) {
            // If the caller sent the version it last saw, it must equal the current version.
            // Example: sent 3 while the state is at 4 throws
            // ConcurrentModificationRuntimeErrorException.
            val currentVersion = protocolState.version
            if (protocolVersion != currentVersion) {
                throw ConcurrentModificationRuntimeErrorException.Protocol(protocolState.id)
            }
        }

        val actionProto = getActionProto(protocolState.value, action)

        // Materializing evaluates validFrom and validUntil against the protocol before any agent
        // check.
        val actionValue = materialize(actionProto, protocolState.value.toReference())

        // the agent parties are resolved in a frame holding `this`
        val thisFrame = makeThisFrame(receiver)
        // Agent resolution and checking report failures through runSelf, which needs `this` in the
        // current frame.
        val agentPartyValues =
            withFrame(thisFrame) {
                getAgentPartyValues(receiver, actionProto.actualType)
            }

        // The cast holds because resolveProtocolState accepted the receiver above.
        val partiesAndObservers = partiesAndObserversFor(receiver as ProtocolReferenceValue)
        val accessingParties = partiesAndObservers.parties

        // Every distinct protocol reference found in the arguments must be accessible by this
        // protocol's parties. The set removes duplicates so each one is checked once.
        arguments
            .flatMapTo(mutableSetOf()) { arg -> containingProtocolReferences(arg) }
            .forEach { referencedProtocolInArguments ->
                checkIllegalProtocolAccess(
                    referencedProtocolInArguments,
                    accessingParties,
                    "from action '$action'",
                )
            }

        // Time constraints are checked after authorization and before any argument is bound.
        checkTimeConstraints(actionValue.validFrom, actionValue.validUntil)

        val result =
            withFrame(actionValue.frame) { frame ->
                checkArity(
                    actionProto.actualType.parameters,
                    arguments,
                )

                // For a non-unanimous action, an external party is bound to the single agent's
                // party only when exactly one external party exists. singleOrNull binds nothing
                // for zero or several. single() requires exactly one agent party value.
                if (!actionProto.actualType.unanimous) {
                    val external = actionProto.actualType.actionParties().singleOrNull { it.second }
                    if (external != null) {
                        frame.store(external.first, agentPartyValues.single())
                    }
                } else {
                    // For a unanimous action, the action parties are paired in order with the
                    // agent party values, and only the external ones are stored.
                    actionProto.actualType
                        .actionParties()
                        .zip(agentPartyValues)
                        .forEach { (actionParty, party) ->
                            if (actionParty.second) {
                                frame.store(actionParty.first, party)
                            }
                        }
                }

                // zip stops at the shorter list, so optional parameters without arguments are not
                // stored. Each stored argument has passed its type check first.
                actionProto.actualType.parameters.zip(arguments) { parameter, argument ->
                    Creator.checkType(parameter.name, parameter.type, argument)
                    frame.store(parameter.name, argument)
                }

                // The body runs inside an Action stack frame, with the protocol's parties as the
                // access context for property reads.
                withDispatch(
                    actionProto.actualType.name,
                    ElementType.Action,
                    protocolState.value.id,
                    accessingParties,
                ) {
                    RuntimeSelectActionBody(
                        this,
                        actionProto,
                    )()
                }
            }

        // The result is checked against the declared return type after the action frame has been
        // left.
        Creator.checkType(
            actionValue.protoRef.name,
            actionProto.actualType.returnType,
            result,
        )

        // The state is fetched again so that obligations are rescheduled from the state the body
        // left behind.
        session.rescheduleObligations(getExistingProtocolState(protocolState.id))

        return result
    }

    /**
     * Collects the party value of each action party. An external party gets null, because its
     * value comes from the agent. Without agents, one agent is resolved from multiAgent. Otherwise
     * the given agents are checked. The result is the agents' party values, empty when there are
     * none.
     */
    private fun getAgentPartyValues(
        receiver: Value,
        actionType: ActionType,
    ): List<PartyValue> {
        val actionName = actionType.simpleName()
        val actionPartyNames = actionType.actionParties()
        val unanimous = actionType.unanimous
        val actionPartyValues =
            actionPartyNames.associate { (name, external) ->
                name to (if (external) null else runGetValue(receiver, name) as PartyValue)
            }

        if (agents == null) {
            resolveMultiAgent(actionType.name, actionPartyValues, unanimous)
        } else {
            checkAgents(actionName, actionPartyValues.values, unanimous)
        }

        return agents?.map { it.second }.orEmpty()
    }

    private fun resolveMultiAgent(
        actionName: String,
        actionPartyValues: Map<String, PartyValue?>,
        unanimous: Boolean,
    ) {
        // A caller named by multiAgent must be one of the action's party names, and the candidates
        // are then reduced to that party.
        val callerParty = multiAgent.caller?.let { caller ->
            if (!actionPartyValues.keys.contains(caller)) {
                throw InvalidCallerRuntimeErrorException(caller, actionPartyValues.keys)
            }
            caller to actionPartyValues[caller]
        }

        val candidates = callerParty?.let { listOf(it) } ?: actionPartyValues.toList()

        val agent = when {
            // Non-unanimous: the first candidate whose party matches the claims becomes the agent.
            // External candidates have a null party and never match.
            !unanimous -> candidates
                .firstOrNull { it.second?.matches(multiAgent.claims) == true }
                ?.let { Agent(multiAgent.userId, it.first) to it.second!! }

            // Unanimous: exactly one action party is required here. Example: parties {buyer,
            // seller} throws PartyArityRuntimeErrorException(2, 1).
            actionPartyValues.size != 1 -> throw PartyArityRuntimeErrorException(actionPartyValues.size, 1)
            else -> actionPartyValues.entries.single().let {
                val party = it.value ?: return@let null
                (it.key to party).takeIf { party.matches(multiAgent.claims) }
                    ?.let { partyNamePair -> Agent(multiAgent.userId, partyNamePair.first) to partyNamePair.second }
            }
        } ?: throw MultiAgentResolutionRuntimeErrorException(
            multiAgent.claims,
            actionName,
            runSelf().type.prototypeId,
        )
        // The resolved agent stays in the field. getAgents and the return of getAgentPartyValues
        // read it from there.
        agents = listOf(agent)
    }

    /**
     * Verifies supplied agents against the action's parties. A mismatch throws
     * IllegalActionInvocationRuntimeErrorException listing the agents.
     */
    private fun checkAgents(
        actionName: String,
        actionPartyValues: Collection<PartyValue?>,
        unanimous: Boolean,
    ) {
        val agentPartyValues = agents?.map { it.second }.orEmpty()

        val valid = when {
            // check that the agents match the parties with the same index if required
            unanimous -> {
                // Unanimous: the counts must be equal and the agents are matched by position. A
                // null action party, which is external, accepts any agent. Example: actions
                // [buyer, null] with agents [p1, p2] pass when p1 matches buyer.
                if (agentPartyValues.size != actionPartyValues.size) {
                    throw PartyArityRuntimeErrorException(actionPartyValues.size, agentPartyValues.size)
                }

                agentPartyValues
                    .zip(actionPartyValues)
                    .all { (agentParty, actionParty) ->
                        actionParty == null || actionParty.matches(Claims(agentParty))
                    }
            }

            // check if the single agent matches the caller
            else -> {
                // Non-unanimous: exactly one agent is required, and it is valid if it matches any
                // non-external party. When every party is external, filterNotNull leaves nothing,
                // so the check fails.
                val agentParty =
                    agentPartyValues.singleOrNull()
                        ?: throw PartyArityRuntimeErrorException(1, agentPartyValues.size)

                actionPartyValues
                    .filterNotNull()
                    .any { actionParty -> actionParty.matches(Claims(agentParty)) }
            }
        }

        if (!valid) {
            throw IllegalActionInvocationRuntimeErrorException(
                agentPartyValues.map { it.toString() },
                actionName,
                runSelf().type.prototypeId,
            )
        }
    }

    override fun runWith(
        receiver: Value,
        values: Map<String, Value>,
    ): Value {
        // The receiver must be a struct, otherwise the cast throws.
        receiver as StructValue
        // The struct type comes from the session for a prototype reference, and from the resolved
        // type otherwise.
        val type =
            when (val receiverType = receiver.type) {
                is ProtoRef -> getType(receiverType)
                else -> receiverType.resolved
            } as StructType

        // Works on a fresh mutable map. The receiver's slots are left as they are, and slots not
        // named in values keep their old values.
        val slots = receiver.slots.toMutableMap()

        values.forEach { (name, value) ->
            val field = type.findMember(name) ?: throw UnknownFieldSetRuntimeErrorException(name, type.toDisplayString())
            Creator.checkType(name, field.type, value)
            slots[name] = value
        }

        return StructValue(receiver.type, slots)
    }

    override fun runCreateStruct(
        proto: StructProto,
        values: Map<String, Value>,
        typeArguments: List<TypeInstanceRef>,
    ): StructValue {
        return Creator.createStruct(proto, values, typeArguments)
    }

    override fun runCreateIdentifier(proto: IdentifierProto): IdentifierValue {
        return Creator.createIdentifier(proto)
    }

    override fun runCreateUnion(
        proto: UnionProto,
        value: Value,
        typeArguments: List<TypeInstanceRef>,
    ): Value {
        return Creator.createUnion(proto, value, typeArguments)
    }

    /**
     * Materialize an [ActionProto] into an [MaterializedAction].
     *
     * @param action Action definition from the program.
     * @param parent Protocol this action is evaluated against.
     */
    private fun materialize(
        action: ActionProto,
        parent: ProtocolReferenceValue,
    ): MaterializedAction {
        // the validity constraints are evaluated in a frame holding `this`
        val thisFrame = makeThisFrame(parent)

        // The validity expressions are evaluated in the `this` frame and yield a DateTimeValue, or
        // a UnitValue when there is no constraint.
        val (validFrom, validUntil) =
            withFrame(thisFrame) {
                runOp(action.validFrom) to runOp(action.validUntil)
            }

        // Coerce constraints to instant which can be null too (coming from [Unit]) in the absence of constraints.
        val from = asInstant(validFrom)
        // Any other value type throws TimeConstraintTypeRuntimeErrorException.
        val until = asInstant(validUntil)

        // each materialized action carries its own frame on top of the `this` frame
        return MaterializedAction(
            action.toRef(),
            action.obligation,
            from,
            until,
            VariableFrame(thisFrame, false),
        )
    }

    override fun runCreateProtocol(
        proto: ProtocolProto,
        parties: List<PartyValue>,
        observers: Value,
        arguments: List<Value>,
        shouldScheduleTasks: Boolean,
    ): ProtocolReferenceValue {
        // Assigns a fresh protocol id from the session and schedules tasks as requested.
        return runCreateProtocol(proto, parties, observers, arguments, session.generateProtocolId(), shouldScheduleTasks)
    }

    fun initializeProtocolFrame(
        id: ProtocolId,
        proto: ProtocolProto,
        fields: List<Pair<String, Value>>,
        statesValue: StatesValue,
        observers: Value,
    ): ImmutableFrame {
        // Insertion order is `this`, parties and fields, then each state by name with currentState
        // and states, then observers. A later key replaces an earlier one with the same name.
        val frameVals =
            LinkedHashMap<String, Value>().apply {
                this["this"] = ProtocolReferenceValue(id, ProtoRef(proto.actualType))
                putAll(fields)
                putAll(protocolStatesValues(statesValue))
                this["observers"] = observers
            }
        return ImmutableFrame(frameVals)
    }

    fun runCreateProtocol(
        proto: ProtocolProto,
        parties: List<PartyValue>,
        observers: Value,
        arguments: List<Value>,
        id: ProtocolId,
        shouldScheduleTasks: Boolean = true,
    ): ProtocolReferenceValue {
        // Observers are checked against the protocol observers type before anything else is built.
        Creator.checkType(ProtocolType.observersMember.name, ProtocolType.observersType, observers)

        // A party claim whose key is among the token's ignored claims is rejected with the
        // untagged prototype id.
        parties.forEach { party ->
            party.claims.value.keys.forEach { claim ->
                if (claim in TokenUtils.ignoredClaims) {
                    throw InvalidClaimsRuntimeErrorException(
                        TaggerUtils.untagged(proto.type.prototypeId),
                        claim,
                    )
                }
            }
        }

        val statesValue = getStatesValue(proto)

        // Passing false means the constructor-only parameters are type-checked and returned as
        // locals.
        val (fields, locals) = protocolFrameValues(proto, parties, arguments, false)

        val protocolFrame = initializeProtocolFrame(id, proto, fields, statesValue, observers)

        val protocolValue = ProtocolValue(id, proto.toRef(), protocolFrame)
        // The parties are read back from the new frame, in declared order. They become the access
        // context for the constructor.
        val protocolParties = partiesAndObserversFor(protocolValue).parties

        // The protocol is registered before the constructor runs, so the body can dereference
        // `this`.
        session.createProtocol(protocolValue)

        // protocols referenced by the arguments must be accessible by the parties
        arguments
            .flatMapTo(mutableSetOf()) { arg -> containingProtocolReferences(arg) }
            .forEach { referencedProtocolInArguments ->
                checkIllegalProtocolAccess(
                    referencedProtocolInArguments,
                    parties,
                    "from constructor of '${proto.type.prototypeId}'",
                )
            }

        // Constructor-only parameters live in a variable frame above the read-only protocol frame.
        val localFrame = VariableFrame(protocolFrame, false)
        locals.forEach {
            localFrame.store(it.first, it.second)
        }

        withDispatch(
            proto.actualType.name,
            ElementType.Constructor,
            id,
            protocolParties,
        ) {
            withFrame(localFrame) {
                RuntimeCreateProtocolFrame(this, proto)(it)
            }
        }

        // Obligations are initialized only after the constructor has finished, and only when
        // scheduling is requested.
        if (shouldScheduleTasks) {
            session.initObligations(protocolValue, statesValue)
        }

        return protocolValue.toReference()
    }

    /**
     * Replaces the claims of an existing party or observer named partyName. The given claims must
     * match its current value.
     */
    override fun runChangeProtocolAccess(
        state: ProtocolState,
        claims: Claims,
        partyName: String,
        isObserver: Boolean,
        newAccess: Claims,
    ) {
        // Observers are stored as one map property. It is rebuilt with text keys, and the entry
        // for partyName is added or replaced.
        if (isObserver) {
            val currentObservers = state.value.observers()
            verifyAccess(partyName, claims, state, currentObservers)
            val newValue = PartyValue(newAccess)
            val observers = currentObservers.mapKeys { TextValue(it.key) } + mapOf(TextValue(partyName) to newValue)
            session.updateProtocolProperty(state.id, "observers", MapValue(LinkedHashMap(observers)))
        } else {
            // A party is a separate property named after the party, so only that property is
            // rewritten.
            val currentParties = state.value.parties()
            verifyAccess(partyName, claims, state, currentParties)
            val newValue = PartyValue(newAccess)
            session.updateProtocolProperty(state.id, partyName, newValue)
        }
    }

    /**
     * Throws ArgumentArityRuntimeErrorException on the wrong number of arguments. A vararg
     * function needs at least all but the last parameter. Example: 3 parameters with 1 argument
     * throws (2, null, 1). Otherwise the count must lie between the mandatory count and the
     * parameter count. Example: [a, b?] accepts 1 or 2 arguments.
     */
    private fun checkArity(
        expected: List<Parameter>,
        actual: List<Value>,
        isVararg: Boolean = false,
    ) {
        if (isVararg) {
            if (expected.size - 1 > actual.size) {
                throw ArgumentArityRuntimeErrorException(expected.size - 1, null, actual.size)
            }
        } else {
            val mandatoryCount = expected.count { !it.optional }

            if (actual.size > expected.size ||
                actual.size < mandatoryCount
            ) {
                throw ArgumentArityRuntimeErrorException(expected.size, mandatoryCount, actual.size)
            }
        }
    }

    protected fun protocolFrameValues(
        proto: ProtocolProto,
        parties: List<PartyValue>,
        arguments: List<Value>,
        skipConstructor: Boolean,
    ): Pair<List<Pair<String, Value>>, List<Pair<String, Value>>> {
        val actualType = proto.actualType
        checkArity(actualType.parameters, arguments)

        // Parameters are paired with arguments. Those whose names match a declared field become
        // fields, and the rest are constructor-only locals.
        val (fields, locals) =
            actualType.parameters
                .zip(arguments)
                .partition { pair ->
                    actualType.fields.map { it.name }.contains(pair.first.name)
                }

        // Locals are dropped and left unchecked when the constructor is skipped. Fields are always
        // type-checked.
        val localProperties = if (skipConstructor) emptyList() else locals.map { convertBound(it) }

        val fieldsValues = fields.map { convertBound(it) }

        // Party count must equal the declared party count exactly. This is checked after the
        // argument checks.
        if (parties.size != actualType.parties.size) {
            throw PartyArityRuntimeErrorException(actualType.parties.size, parties.size)
        }

        val namedParties = actualType.parties.zip(parties)

        // Parties come before the fields in the first list. The second list holds the locals.
        return (namedParties + fieldsValues) to localProperties
    }

    protected fun protocolStatesValues(statesValue: StatesValue): Map<String, Value> {
        // With duplicate state names, associateBy keeps the last one.
        val stateValues = statesValue.values.associateBy { stateValue -> stateValue.name }

        // the first initial state is the current state, an unnamed initial state if none is declared
        val stateInitialValue =
            statesValue.values.firstOrNull {
                it.modifier == StateModifier.INITIAL
            } ?: StateValue("", StateModifier.INITIAL)

        // currentState and states are added after the named states, so they replace a state of the
        // same name.
        return stateValues +
            mapOf(
                "currentState" to stateInitialValue,
                "states" to statesValue,
            )
    }

    /**
     * Captures the frame a function value runs in, depending on the capture mode.
     */
    override fun runCreateFunction(proto: FunctionProto): FunctionValue {
        // A function with a receiver gets `this` injected, but only when `this` is defined in the
        // current frame.
        val implicitThis = let {
            if (proto.actualType.receiver != null && frame.load(
                    "this",
                ) != null
            ) {
                // inject `this` for functions with a receiver
                mapOf("this" to runLoad("this"))
            } else {
                emptyMap()
            }
        }
        val innerFrame: Frame =
            when (val capture = proto.capture) {
                // None keeps only the injected `this`.
                FunctionProto.Capture.None -> ImmutableFrame(implicitThis)
                // All shares the live current frame, so later changes to it are visible in the
                // function.
                FunctionProto.Capture.All -> frame
                is FunctionProto.Capture.Lexicals -> {
                    // We must capture the variables and freeze them at creation
                    ImmutableFrame(
                        capture.lexicals.associateWith { runLoad(it) } + implicitThis,
                    )
                }
            }

        return FunctionValue(
            proto.toRef(),
            VariableFrame(
                innerFrame,
                isolation = false,
            ),
        )
    }

    override fun runGetConst(proto: ConstProto): Value {
        return proto.value
    }

    override fun runCreateNotification(proto: NotificationProto): NotificationValue {
        // Captures the current frame under a new variable frame.
        return NotificationValue(proto.toRef(), VariableFrame(frame, isolation = false))
    }

    override fun runOr(
        lhs: Value,
        rhs: Value,
    ): BooleanValue {
        // Both operands arrive already evaluated, so there is no short-circuit here. Example:
        // BooleanValue(false) and BooleanValue(true) gives true, while a non-boolean operand
        // throws OperandIncompatibilityRuntimeErrorException naming both types.
        return when {
            lhs is BooleanValue && rhs is BooleanValue -> BooleanValue(lhs.value || rhs.value)
            else -> throw OperandIncompatibilityRuntimeErrorException(Operation.OR, typeOf(lhs).resolved, typeOf(rhs).resolved)
        }
    }

    override fun runAnd(
        lhs: Value,
        rhs: Value,
    ): BooleanValue {
        // Both operands are already evaluated. Any non-boolean operand throws instead of yielding
        // false.
        return when {
            lhs is BooleanValue && rhs is BooleanValue -> BooleanValue(lhs.value && rhs.value)
            else -> throw OperandIncompatibilityRuntimeErrorException(Operation.AND, typeOf(lhs).resolved, typeOf(rhs).resolved)
        }
    }

    override fun runEq(
        lhs: Value,
        rhs: Value,
    ): BooleanValue {
        // Equality is the values' equals, with no type check between the operands.
        return BooleanValue(lhs == rhs)
    }

    override fun runNe(
        lhs: Value,
        rhs: Value,
    ): BooleanValue {
        return BooleanValue(lhs != rhs)
    }

    override fun runResult(value: Value): Value {
        // Returning is done by throwing EvalReturn with the value. It unwinds to whichever caller
        // catches EvalReturn.
        throw EvalReturn(value)
    }

    private fun partiesAndObserversFor(reference: ProtocolReferenceValue) =
        partiesAndObserversFor(dereference(reference).value)

    /**
     * Parties are read from the protocol frame in declared order. Observers are the values of the
     * observers map. Each is cast to PartyValue.
     */
    private fun partiesAndObserversFor(value: ProtocolValue): PartiesAndObservers {
        val type = runLoadProto<ProtocolProto>(value.type).actualType
        val parties =
            type.parties
                .map { partyName ->
                    value.frame.load(partyName) as PartyValue
                }
        val observers =
            (value.frame.load(ProtocolType.observersMember.name) as MapValue).value.values
                .map { observerValue ->
                    observerValue as PartyValue
                }.toList()
        return PartiesAndObservers(parties, observers)
    }

    private fun checkIllegalProtocolAccess(
        reference: ProtocolReferenceValue,
        accessingParties: List<PartyValue>,
        accessDescription: String,
    ) {
        val protocolParties = partiesAndObserversFor(reference)

        // Throws IllegalProtocolAccessRuntimeErrorException when none of the accessing parties can
        // access the referenced protocol.
        if (!protocolParties.isAccessibleByAnyOf(accessingParties)) {
            throw IllegalProtocolAccessRuntimeErrorException(accessDescription, reference.id)
        }
    }

    override fun getAgents(): List<Agent> {
        // Explicit or resolved agents come first.
        agents?.let { allAgents ->
            return allAgents.map { it.first }
        }

        // without agents, the implicit caller of the multi-agent is used
        return listOf(Agent.implicitCaller(multiAgent.userId))
    }

    /**
     * Runs the action's breached op directly in the protocol's own frame. It uses no action frame,
     * no time check and no agent resolution.
     */
    fun runTask(task: Task) {
        val state = getExistingProtocolState(task.protocolId)

        val action = getActionProto(state.value, task.actionName)

        withFrame(state.value.frame) {
            runOp(action.breached)
        }
    }

    /**
     * Converts a validity bound to an instant, with UnitValue meaning no bound.
     */
    private fun asInstant(constraintValue: Value): Instant? {
        return when (constraintValue) {
            is DateTimeValue -> constraintValue.value.toInstant()
            is UnitValue -> null
            else -> throw TimeConstraintTypeRuntimeErrorException(constraintValue.type.resolved)
        }
    }

    private fun verifyAccess(
        partyName: String,
        claims: Claims,
        state: ProtocolState,
        partiesByName: Map<String, PartyValue>,
    ) {
        // An unknown party name counts as no match, so it is rejected like a claims mismatch.
        if (!(partiesByName[partyName]?.matches(claims) ?: false)) {
            throw IllegalProtocolAccessRuntimeErrorException("Wrong access", state.id)
        }
    }

    /**
     * Type-checks a bound argument against its parameter and returns it keyed by the parameter
     * name.
     */
    private fun convertBound(bound: Pair<Parameter, Value>): Pair<String, Value> {
        val parameter = bound.first
        val argument = bound.second
        Creator.checkType(parameter.name, parameter.type, argument)
        return parameter.name to argument
    }
}
