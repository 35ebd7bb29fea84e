/*
 * Extends the frame and call-stack tracking hooks of IExecutionActor with one entry point per
 * evaluation step: loading and storing names, field access, calls, notifications, state checks and
 * transitions, and building structs, unions, identifiers, functions and protocols. It also covers
 * boolean and equality operators, resolving types and listing agents. Most results come back as
 * language-level Value subtypes rather than Kotlin primitives, so callers keep working in the
 * language's own value model.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.Agent
import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.ConstProto
import com.valrenia.npl.lang.DateTimeValue
import com.valrenia.npl.lang.FunctionProto
import com.valrenia.npl.lang.FunctionValue
import com.valrenia.npl.lang.IdentifierProto
import com.valrenia.npl.lang.IdentifierValue
import com.valrenia.npl.lang.NotificationProto
import com.valrenia.npl.lang.NotificationValue
import com.valrenia.npl.lang.Op
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.StateValue
import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.UnionProto
import com.valrenia.npl.lang.UnitValue
import com.valrenia.npl.lang.Value

interface IRuntime : IExecutionActor, RuntimeDelegate {

    /**
     * Runs block with the given frame and returns block's result; the frame is handed back typed
     * as F, so the block sees the concrete frame type it passed in.
     */
    fun <T, F : Frame> withFrame(frame: F, block: (F) -> T): T
    /**
     * Supplies a VariableFrame to block and returns whatever block returns.
     */
    fun <T> withBlockFrame(block: (VariableFrame) -> T): T
    fun typeOf(value: Value): TypeInstanceRef

    fun runOp(op: Op): Value
    fun runChunk(ops: List<Op>): Value
    /**
     * The preamble, condition and body arrive as three separate ops rather than one chunk.
     */
    fun runRepeat(preamble: Op, condition: Op, body: Op): Value
    fun runSelf(): ProtocolReferenceValue
    fun runLoad(name: String): Value
    fun runStore(name: String, value: Value, define: Boolean): Value
    fun runGetValue(receiver: Value, key: String): Value
    fun runPutValue(receiver: Value, key: String, value: Value): Value
    fun runCheckState(states: List<StateValue>): BooleanValue
    fun runAssert(condition: Value, message: String): Value
    fun runBecome(name: String): UnitValue
    /**
     * resume is nullable, so a notification can be sent without naming a resume target.
     */
    fun runNotify(callee: Value, arguments: List<Value>, resume: String?): Value
    /**
     * receiver is nullable, so a call may be made with no receiver at all; typeArguments carries
     * explicit type instances for the callee.
     */
    fun runInvoke(
        receiver: Value?,
        callee: Value,
        arguments: List<Value>,
        typeArguments: List<TypeInstanceRef>,
    ): Value

    fun runSetTime(dateTime: DateTimeValue): DateTimeValue
    fun runCheck(name: String, type: TypeInstanceRef, value: Value): Value
    /**
     * Differs from runSelectAction by taking explicit agent and party pairs; protocolVersion
     * defaults to null in both.
     */
    fun runSelectInternal(
        receiver: Value,
        action: String,
        agents: List<Pair<Agent, PartyValue>>,
        arguments: List<Value>,
        protocolVersion: Long? = null,
    ): Value

    fun runSelectAction(
        receiver: Value,
        action: String,
        arguments: List<Value>,
        protocolVersion: Long? = null,
    ): Value

    fun runWith(receiver: Value, values: Map<String, Value>): Value
    fun runCreateStruct(
        proto: StructProto,
        values: Map<String, Value>,
        typeArguments: List<TypeInstanceRef>,
    ): StructValue

    fun runCreateIdentifier(proto: IdentifierProto): IdentifierValue
    fun runCreateUnion(proto: UnionProto, value: Value, typeArguments: List<TypeInstanceRef>): Value
    /**
     * arguments defaults to an empty list and shouldScheduleTasks to true, so a caller that must
     * not schedule tasks has to pass false explicitly.
     */
    fun runCreateProtocol(
        proto: ProtocolProto,
        parties: List<PartyValue>,
        observers: Value,
        arguments: List<Value> = emptyList(),
        shouldScheduleTasks: Boolean = true,
    ): ProtocolReferenceValue

    /**
     * Works on a ProtocolState directly rather than on a protocol reference value, and returns
     * nothing.
     */
    fun runChangeProtocolAccess(
        state: ProtocolState,
        claims: Claims,
        partyName: String,
        isObserver: Boolean,
        newAccess: Claims,
    )

    fun runCreateFunction(proto: FunctionProto): FunctionValue
    fun runGetConst(proto: ConstProto): Value
    fun runCreateNotification(proto: NotificationProto): NotificationValue
    /**
     * Logical and equality operators return BooleanValue rather than a Kotlin Boolean.
     */
    fun runOr(lhs: Value, rhs: Value): BooleanValue
    fun runAnd(lhs: Value, rhs: Value): BooleanValue
    fun runEq(lhs: Value, rhs: Value): BooleanValue
    fun runNe(lhs: Value, rhs: Value): BooleanValue
    fun runResult(value: Value): Value

    /**
     * Resolves a prototype reference to its Type.
     */
    fun getType(protoRef: ProtoRef): Type
    fun getAgents(): List<Agent>
}
