package com.valrenia.npl.lang

/**
 * A compiled declaration. A proto is itself a value, so ops can load and pass it.
 */
abstract class Proto<T : Type>(val actualType: T) : Value() {
    override val type: ProtoRef get() = ProtoRef(actualType)

    fun toRef(): ProtoRef = type
}

fun interface PrototypeLoader {
    fun loadProto(ref: ProtoRef): Proto<*>
}

/**
 * A protocol: [states] evaluates to its states, [actions] names its actions, whose protos are stored under
 * [com.valrenia.npl.naming.TypeNameUtils.buildTypeName] of the protocol id and the action name.
 */
class ProtocolProto(
    actualType: ProtocolType,
    val states: Op,
    val actions: List<String> = emptyList(),
    val requirements: Op = OpNone,
    val constructor: Op = OpNone,
    val initializer: Op = OpNone,
) : Proto<ProtocolType>(actualType)

/**
 * An action: valid in the listed [states] (all when empty) between [validFrom] and [validUntil]; an [obligation]
 * runs [breached] when its deadline passes.
 */
class ActionProto(
    actualType: ActionType,
    val updates: Op,
    val states: List<String> = emptyList(),
    val preamble: Op = OpNone,
    val requirements: Op = OpNone,
    val validFrom: Op = OpNone,
    val validUntil: Op = OpNone,
    val obligation: Boolean = false,
    val breached: Op = OpNone,
) : Proto<ActionType>(actualType)

class FunctionProto(
    actualType: FunctionType,
    val body: Op,
    val capture: Capture = Capture.None,
    val preamble: Op = OpNone,
    val postamble: Op? = null,
) : Proto<FunctionType>(actualType) {
    /**
     * What a function value sees of the frame it was created in.
     */
    sealed class Capture {
        object None : Capture()

        object All : Capture()

        class Lexicals(val lexicals: List<String>) : Capture()
    }
}

class NotificationProto(actualType: NotificationType) : Proto<NotificationType>(actualType)

class StructProto(actualType: StructType) : Proto<StructType>(actualType)

class UnionProto(actualType: UnionType) : Proto<UnionType>(actualType)

class EnumProto(actualType: EnumType) : Proto<EnumType>(actualType)

class IdentifierProto(actualType: IdentifierType) : Proto<IdentifierType>(actualType)

class StatesProto(actualType: StatesType) : Proto<StatesType>(actualType)

/**
 * A constant; its id is its own, since its type is the type of its value.
 */
class ConstProto(val protoId: ProtoId, actualType: Type, val value: Value) : Proto<Type>(actualType) {
    override val type: ProtoRef get() = ProtoRef(protoId, actualType)
}
