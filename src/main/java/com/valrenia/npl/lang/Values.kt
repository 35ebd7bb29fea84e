/*
 * Defines the runtime values of the language, each reporting its type as a TypeInstanceRef and
 * comparing by content rather than identity. Scalar values wrap one JVM object. Collection values
 * derive their element type from their first element unless one is given. Protocol values keep
 * their parties, fields, states and observers as named slots in one ImmutableFrame. storageCopy
 * rebuilds lists, sets, maps, struct slots and protocol frames element by element, while other
 * values return themselves.
 */
package com.valrenia.npl.lang

import com.valrenia.npl.lang.runtime.ImmutableFrame
import com.valrenia.npl.lang.runtime.VariableFrame
import java.math.BigDecimal
import java.math.MathContext
import java.time.Duration
import java.time.LocalDate
import java.time.Period
import java.time.ZonedDateTime
import java.util.UUID

/**
 * A runtime value. Values compare by content.
 */
abstract class Value {
    abstract val type: TypeInstanceRef

    /**
     * A copy that shares nothing mutable with this value, so that it can be stored.
     */
    open fun storageCopy(): Value = this
}

/**
 * Only the first element is inspected, so listOf(NumberValue(1), TextValue("a")) yields the number
 * type; an empty collection yields the unknown type.
 */
internal fun elementTypeOf(values: Collection<Value>): TypeInstanceRef = values.firstOrNull()?.type ?: UnknownType.typeInstanceRef()

abstract class ScalarValue : Value() {
    abstract val value: Any
}

object UnitValue : Value() {
    override val type: TypeInstanceRef get() = TypeRef.unitValue

    override fun toString(): String = "Unit"
}

data class BooleanValue(override val value: Boolean) : ScalarValue() {
    override val type: TypeInstanceRef get() = BooleanType.typeInstanceRef()

    override fun toString(): String = value.toString()
}

/**
 * Any BigDecimal scale is accepted, so equality and hashing below must ignore scale.
 */
class NumberValue(override val value: BigDecimal) : ScalarValue() {
    constructor(value: Int) : this(BigDecimal(value))
    constructor(value: Long) : this(BigDecimal(value))

    override val type: TypeInstanceRef get() = NumberType.typeInstanceRef()

    /**
     * compareTo ignores scale, so 1.0 equals 1.00, unlike BigDecimal.equals.
     */
    override fun equals(other: Any?): Boolean = other is NumberValue && value.compareTo(other.value) == 0

    /**
     * Stripping trailing zeros gives 1.0 and 1.00 the same hash, which keeps hashing consistent
     * with equals.
     */
    override fun hashCode(): Int = value.stripTrailingZeros().hashCode()

    fun add(other: NumberValue): NumberValue = NumberValue(value.add(other.value))

    fun subtract(other: NumberValue): NumberValue = NumberValue(value.subtract(other.value))

    fun multiply(other: NumberValue): NumberValue = NumberValue(value.multiply(other.value))

    /**
     * DECIMAL128 rounds to 34 digits, so 1 divided by 3 yields 0.333… instead of throwing for a
     * non-terminating expansion; a zero divisor still throws ArithmeticException.
     */
    fun divide(other: NumberValue): NumberValue = NumberValue(value.divide(other.value, MathContext.DECIMAL128))

    /**
     * The result takes the sign of the dividend: -7 remainder 3 is -1.
     */
    fun remainder(other: NumberValue): NumberValue = NumberValue(value.remainder(other.value))

    fun negate(): NumberValue = NumberValue(value.negate())

    /**
     * Plain notation prints 1E+3 as 1000.
     */
    override fun toString(): String = value.toPlainString()
}

data class TextValue(override val value: String) : ScalarValue() {
    override val type: TypeInstanceRef get() = TextType.typeInstanceRef()

    override fun toString(): String = value
}

data class DateTimeValue(override val value: ZonedDateTime) : ScalarValue() {
    override val type: TypeInstanceRef get() = DateTimeType.typeInstanceRef()

    override fun toString(): String = value.toString()
}

data class LocalDateValue(override val value: LocalDate) : ScalarValue() {
    override val type: TypeInstanceRef get() = LocalDateType.typeInstanceRef()

    override fun toString(): String = value.toString()
}

data class DurationValue(override val value: Duration) : ScalarValue() {
    override val type: TypeInstanceRef get() = DurationType.typeInstanceRef()

    override fun toString(): String = value.toString()
}

data class PeriodValue(override val value: Period) : ScalarValue() {
    override val type: TypeInstanceRef get() = PeriodType.typeInstanceRef()

    override fun toString(): String = value.toString()
}

data class BlobValue(val content: String, val filename: String, val mimeType: String) : Value() {
    override val type: TypeInstanceRef get() = BlobType.typeInstanceRef()
}

sealed class CollectionValue : Value() {
    abstract val value: Collection<Value>
    abstract val elementType: TypeInstanceRef

    /**
     * Both sides must have the same concrete class, so a list and a set with equal elements
     * differ; element types are not compared, so two empty lists of different element types are
     * equal.
     */
    override fun equals(other: Any?): Boolean = other is CollectionValue && other.javaClass == javaClass && value == other.value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value.joinToString(", ", "${type.name}(", ")")
}

class ListValue(
    override val value: List<Value>,
    override val elementType: TypeInstanceRef = elementTypeOf(value),
) : CollectionValue() {
    override val type: TypeInstanceRef get() = ListType(elementType).typeInstanceRef()

    override fun storageCopy(): Value = ListValue(value.map { it.storageCopy() }, elementType)
}

class SetValue(
    override val value: Set<Value>,
    override val elementType: TypeInstanceRef = elementTypeOf(value),
) : CollectionValue() {
    override val type: TypeInstanceRef get() = SetType(elementType).typeInstanceRef()

    /**
     * A LinkedHashSet keeps the original iteration order in the copy.
     */
    override fun storageCopy(): Value = SetValue(value.mapTo(LinkedHashSet()) { it.storageCopy() }, elementType)
}

class MapValue(
    value: Map<out Value, Value>,
    val keyType: TypeInstanceRef = elementTypeOf(value.keys),
    val valueType: TypeInstanceRef = elementTypeOf(value.values),
) : Value() {
    /**
     * The argument is copied into a LinkedHashMap, so later changes to the caller's map do not
     * show here and insertion order is kept.
     */
    val value: Map<Value, Value> = LinkedHashMap(value)

    override val type: TypeInstanceRef get() = MapType(keyType, valueType).typeInstanceRef()

    override fun storageCopy(): Value = MapValue(value.entries.associate { (k, v) -> k.storageCopy() to v.storageCopy() }, keyType, valueType)

    /**
     * Key and value types are ignored, as in CollectionValue.
     */
    override fun equals(other: Any?): Boolean = other is MapValue && value == other.value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value.entries.joinToString(", ", "Map(", ")") { "${it.key}=${it.value}" }
}

data class StructValue(override val type: TypeInstanceRef, val slots: Map<String, Value>) : Value() {
    override fun storageCopy(): Value = StructValue(type, slots.mapValuesTo(LinkedHashMap()) { it.value.storageCopy() })

    /**
     * The prefix is the simple name taken from the type name, followed by the slot entries.
     */
    override fun toString(): String = slots.entries.joinToString(", ", "${ProtoId.simpleName(ProtoId(type.name))}(", ")")
}

data class EnumValue(override val type: TypeInstanceRef, val name: String) : Value() {
    override fun toString(): String = name
}

data class IdentifierValue(override val type: TypeInstanceRef, val id: UUID) : Value() {
    override fun toString(): String = id.toString()
}

/**
 * Arithmetic keeps this value's typeArgument; add and subtract take symbols, while multiply,
 * divide and remainder scale by a plain number.
 */
data class SymbolValue(val value: NumberValue, val typeArgument: TypeInstanceRef) : Value() {
    constructor(value: NumberValue, nameType: NameType) : this(value, nameType.typeInstanceRef())

    override val type: TypeInstanceRef get() = SymbolType(typeArgument).typeInstanceRef()

    fun add(other: SymbolValue): SymbolValue = SymbolValue(value.add(other.value), typeArgument)

    fun subtract(other: SymbolValue): SymbolValue = SymbolValue(value.subtract(other.value), typeArgument)

    fun multiply(other: NumberValue): SymbolValue = SymbolValue(value.multiply(other), typeArgument)

    fun divide(other: NumberValue): SymbolValue = SymbolValue(value.divide(other), typeArgument)

    fun remainder(other: NumberValue): SymbolValue = SymbolValue(value.remainder(other), typeArgument)

    /**
     * Prints the number and the type argument name, e.g. "5 name".
     */
    override fun toString(): String = "$value ${typeArgument.name}"
}

data class Claims(val value: Map<String, Set<String>>) {
    constructor(party: PartyValue) : this(party.claims.value)
}

/**
 * Equality compares the claim maps, so key order and value order do not matter. In matches, an
 * empty claim map fails for any input; claims {role: [admin, ops]} match {role: [ops], org: [x]}
 * because ops is shared, and extra keys in the given claims are ignored.
 */
data class PartyValue(val claims: Claims) : Value() {
    override val type: TypeInstanceRef get() = PartyType.typeInstanceRef()

    /**
     * True when the given claims hold, for every claim of this party, at least one of its values.
     */
    fun matches(other: Claims): Boolean =
        claims.value.isNotEmpty() &&
            claims.value.all { (key, values) -> other.value[key].orEmpty().any { it in values } }

    fun sameClaimsAs(other: PartyValue): Boolean = claims == other.claims

    /**
     * Every key of the other party must be present here with all of its values; a party with no
     * claims is contained in any party.
     */
    fun containsClaimsValuesOf(other: PartyValue): Boolean =
        other.claims.value.all { (key, values) -> claims.value[key].orEmpty().containsAll(values) }

    override fun toString(): String = "Party(${claims.value})"
}

enum class StateModifier { NONE, INITIAL, FINAL }

/**
 * The modifier takes part in equality, so a state named A with INITIAL differs from A with NONE;
 * compare by name when only the name matters.
 */
data class StateValue(val name: String, val modifier: StateModifier = StateModifier.NONE) : Value() {
    override val type: TypeInstanceRef get() = StateType.typeInstanceRef()

    override fun toString(): String = name
}

data class StatesValue(override val type: TypeInstanceRef) : Value() {
    /**
     * The resolved type must be a StatesType, otherwise the cast throws.
     */
    val values: List<StateValue> get() = (type.resolved as StatesType).states

    /**
     * Returns the first state with the name, or null when none has it.
     */
    fun stateValueFor(name: String): StateValue? = values.firstOrNull { it.name == name }
}

/**
 * The frame takes part in equality, and VariableFrame does not override equals, so two function
 * values are equal only when they share the same frame object.
 */
data class FunctionValue(val protoRef: ProtoRef, val frame: VariableFrame) : Value() {
    override val type: ProtoRef get() = protoRef
}

data class NotificationValue(val protoRef: ProtoRef, val frame: VariableFrame) : Value() {
    override val type: ProtoRef get() = protoRef
}

/**
 * A reference to a native function of the standard library, by its proto id.
 */
data class BuiltinReference(val name: String) : Value() {
    override val type: TypeInstanceRef get() = ProtoRef(name)
}

data class ProtocolReferenceValue(val id: ProtocolId, override val type: ProtoRef) : Value() {
    override fun toString(): String = "${type.prototypeId}($id)"
}

/**
 * The stored value of a protocol instance: its parties, fields, states and observers in one frame.
 */
data class ProtocolValue(val id: ProtocolId, override val type: ProtoRef, val frame: ImmutableFrame) : Value() {
    /**
     * The currentState slot must hold a StateValue; a missing slot makes the cast throw.
     */
    val state: StateValue get() = frame.slots["currentState"] as StateValue

    /**
     * Only slots whose value is a PartyValue are returned, keyed by slot name; observers sit
     * inside a MapValue and are not included.
     */
    fun parties(): Map<String, PartyValue> =
        frame.slots.filterValues { it is PartyValue }.mapValues { it.value as PartyValue }

    /**
     * Observer keys must be TextValue and values PartyValue, otherwise the casts throw.
     */
    fun observers(): Map<String, PartyValue> =
        (frame.slots[ProtocolType.observersMember.name] as MapValue).value.entries
            .associate { (key, value) -> (key as TextValue).value to value as PartyValue }

    /**
     * Returns a new value; the map + replaces an existing slot of that name and leaves this frame
     * unchanged.
     */
    fun withValue(property: String, value: Value): ProtocolValue = copy(frame = ImmutableFrame(frame.slots + (property to value)))

    override fun storageCopy(): ProtocolValue = copy(frame = ImmutableFrame(frame.slots.mapValuesTo(LinkedHashMap()) { it.value.storageCopy() }))

    /**
     * The reference keeps only id and type, so reading through it needs the stored state again.
     */
    fun toReference(): ProtocolReferenceValue = ProtocolReferenceValue(id, type)
}

/**
 * The receiver of the test natives: reports each step to its [listener] and keeps protocols stored by key.
 */
class TestValue(val listener: Listener) : Value() {
    interface Listener {
        fun testStepSuccess(message: String)

        fun setPlan(count: Int)

        fun debug(message: String)
    }

    /**
     * Keyed by caller-chosen strings; storing under an existing key replaces the earlier state.
     */
    private val protocols = mutableMapOf<String, ProtocolState>()

    override val type: TypeInstanceRef get() = TestType.typeInstanceRef()

    fun storeProtocol(key: String, state: ProtocolState) {
        protocols[key] = state
    }

    fun loadProtocol(key: String): ProtocolState? = protocols[key]
}
