/*
 * Models the resolved types of the language and how each one decides whether a runtime value
 * belongs to it. Every Type answers acceptsValue. Scalar types test the value's class. List, set
 * and map types also test every element against their element types. Declared types compare the
 * type id carried by the value's own type, except that states, unions, functions and actions have
 * their own rules. TypeInstanceRef wraps a type where it is used, and ProtoRef refers to a type by
 * proto id. GenericSubstitutor replaces type parameters inside such refs with the type arguments
 * of one use.
 */
package com.valrenia.npl.lang

import com.valrenia.npl.lang.runtime.builtins.Builtins
import com.valrenia.npl.naming.TypeNameUtils
import kotlin.reflect.KClass

/**
 * This is the only mode. UnionType passes it on to its variants; every other acceptsValue shown
 * ignores it.
 */
enum class TypeMatchMode { Exact }

/**
 * A resolved type of the language. Types compare by content, so two instances that describe the same type are equal.
 */
abstract class Type {
    abstract val name: String
    /**
     * By default the type id is the name; DeclaredType reverses this and takes its name from the
     * type id.
     */
    open val typeId: String get() = name
    open val typeArguments: List<TypeInstanceRef> get() = emptyList()

    abstract fun acceptsValue(value: Value, mode: TypeMatchMode = TypeMatchMode.Exact): Boolean

    /**
     * The default is equality, which for the data class types compares content. ListType(Number)
     * therefore accepts another ListType(Number), but not ListType(Text).
     */
    open fun accepts(other: Type): Boolean = this == other

    /**
     * Example: a MapType of Text to Number displays as Map<Text, Number>.
     */
    open fun toDisplayString(): String =
        if (typeArguments.isEmpty()) name else "$name<${typeArguments.joinToString(", ") { it.toDisplayString() }}>"

    fun typeInstanceRef(): TypeInstanceRef = TypeInstanceRef(this)

    override fun toString(): String = toDisplayString()
}

/**
 * A built-in type whose values are the instances of one value class.
 */
open class ScalarType(override val name: String, private val valueClass: KClass<out Value>) : Type() {
    /**
     * Because the check uses isInstance, instances of subclasses of the value class are accepted
     * too.
     */
    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean = valueClass.isInstance(value)
}

object UnitType : ScalarType("Unit", UnitValue::class)
object TextType : ScalarType("Text", TextValue::class)
object NumberType : ScalarType("Number", NumberValue::class)
object BooleanType : ScalarType("Boolean", BooleanValue::class)
object DateTimeType : ScalarType("DateTime", DateTimeValue::class)
object LocalDateType : ScalarType("LocalDate", LocalDateValue::class)
object DurationType : ScalarType("Duration", DurationValue::class)
object PeriodType : ScalarType("Period", PeriodValue::class)
object BlobType : ScalarType("Blob", BlobValue::class)
object PartyType : ScalarType("Party", PartyValue::class)
object TestType : ScalarType("Test", TestValue::class)
object StateType : ScalarType("State", StateValue::class)

/**
 * The type of a value whose type is not known here; it accepts no value.
 */
object UnknownType : Type() {
    override val name: String = "Unknown"

    /**
     * Since it accepts nothing, a checkType against UnknownType always throws.
     * Creator.createOptional gives an empty optional built without a type this type as its
     * argument.
     */
    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean = false
}

/**
 * A generic parameter of the type or function named [owner]; until it is substituted it accepts any value.
 */
data class TypeParameter(val owner: String, val templateParameter: String) : Type() {
    override val name: String get() = templateParameter

    /**
     * Two parameters are equal only when both owner and name match, and GenericSubstitutor's map
     * lookups rely on that.
     */
    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean = true
}

sealed class CollectionType : Type() {
    abstract val elementType: TypeInstanceRef
    override val typeArguments: List<TypeInstanceRef> get() = listOf(elementType)

    /**
     * An empty collection passes for any element type.
     */
    protected fun acceptsElements(values: Collection<Value>): Boolean = values.all { elementType.resolved.acceptsValue(it) }
}

data class ListType(override val elementType: TypeInstanceRef) : CollectionType() {
    override val name: String get() = "List"

    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean = value is ListValue && acceptsElements(value.value)
}

data class SetType(override val elementType: TypeInstanceRef) : CollectionType() {
    override val name: String get() = "Set"

    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean = value is SetValue && acceptsElements(value.value)
}

data class MapType(val keyType: TypeInstanceRef, val valueType: TypeInstanceRef) : Type() {
    override val name: String get() = "Map"
    override val typeArguments: List<TypeInstanceRef> get() = listOf(keyType, valueType)

    /**
     * Every entry must pass both the key and the value check, so an empty map is accepted for any
     * key and value types.
     */
    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean =
        value is MapValue &&
            value.value.all { (k, v) -> keyType.resolved.acceptsValue(k) && valueType.resolved.acceptsValue(v) }
}

/**
 * The unit of a symbol, such as a currency.
 */
data class NameType(override val name: String) : Type() {
    /**
     * Compares the symbol's type argument by resolved type. SymbolType instead compares the refs
     * themselves, so a ProtoRef argument there matches only by proto id.
     */
    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean = value is SymbolValue && value.typeArgument.resolved == this
}

data class SymbolType(private val argument: TypeInstanceRef) : Type() {
    override val name: String get() = "Symbol"
    override val typeArguments: List<TypeInstanceRef> get() = listOf(argument)

    fun argument(): TypeInstanceRef = argument

    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean = value is SymbolValue && value.typeArgument == argument
}

/**
 * A declared type; values belong to it when their own type carries the same type id.
 */
abstract class DeclaredType : Type() {
    override val name: String get() = typeId

    /**
     * Only type ids are compared, so type arguments are ignored: a Box<Number> value is accepted
     * where a Box<Text> is expected.
     */
    protected fun declares(value: Value): Boolean = value.type.resolved.typeId == typeId
}

data class StructType(
    override val typeId: String,
    val fields: List<Member>,
    override val typeArguments: List<TypeInstanceRef> = emptyList(),
    val typeParameters: List<TypeParameter> = emptyList(),
) : DeclaredType() {
    fun findMember(name: String): Member? = fields.firstOrNull { it.name == name }

    /**
     * Only the arguments change. fields and typeParameters keep their unsubstituted types, which
     * GenericSubstitutor maps when each field is checked.
     */
    fun withTypeArguments(typeArguments: List<TypeInstanceRef>): StructType = copy(typeArguments = typeArguments)

    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean = value is StructValue && declares(value)
}

data class UnionType(override val typeId: String, val variants: List<TypeInstanceRef>) : DeclaredType() {
    /**
     * Nested unions are checked recursively, and an empty variant list accepts no value.
     */
    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean = variants.any { it.resolved.acceptsValue(value, mode) }
}

data class EnumType(override val typeId: String, val variants: List<String>) : DeclaredType() {
    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean = value is EnumValue && declares(value)
}

data class IdentifierType(override val typeId: String) : DeclaredType() {
    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean = value is IdentifierValue && declares(value)
}

data class StatesType(override val typeId: String, val states: List<StateValue>) : DeclaredType() {
    fun stateValue(name: String): StateValue? = states.firstOrNull { it.name == name }

    /**
     * Unlike the other declared types, this tests membership in the listed states rather than
     * matching the type id.
     */
    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean = value is StateValue && value in states
}

data class Member(val name: String, val type: TypeInstanceRef)

data class Parameter(val name: String, val type: TypeInstanceRef, val optional: Boolean = false)

/**
 * A protocol: its constructor [parameters] (those named in [fields] are stored), its [parties], its [states] and the
 * fields that actions may write ([assignableMembers]).
 */
data class ProtocolType(
    override val typeId: String,
    val parameters: List<Parameter>,
    val fields: List<Member>,
    val parties: List<String>,
    val states: TypeInstanceRef,
    val assignableMembers: List<Member> = fields,
    val annotations: List<String> = emptyList(),
) : DeclaredType() {
    enum class DerivedTypeId {
        PartyId,
        States,
        ;

        /**
         * Passes the protocol's type id and the constant's name, PartyId or States, to
         * TypeNameUtils.buildTypeName.
         */
        fun derivedFrom(typeId: String): String = TypeNameUtils.buildTypeName(typeId, name)
    }

    /**
     * The enum derived from the protocol's party names or state names; null when there is nothing to derive it from.
     */
    fun derivedEnumType(id: DerivedTypeId): EnumType? {
        val variants =
            when (id) {
                DerivedTypeId.PartyId -> parties
                // States are taken only when the states ref resolves to a StatesType; otherwise
                // the list is empty. Empty state names are dropped.
                DerivedTypeId.States -> (states.resolved as? StatesType)?.states.orEmpty().map { it.name }.filter { it.isNotEmpty() }
            }
        // Example: parties buyer and seller give an enum with those two variants under the
        // PartyId-derived id. A protocol with no parties gives null.
        return if (variants.isEmpty()) null else EnumType(id.derivedFrom(typeId), variants)
    }

    /**
     * Values of a protocol type are protocol references, matched by type id.
     */
    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean = value is ProtocolReferenceValue && declares(value)

    companion object {
        // The observers field maps Text keys to Party values.
        val observersType: TypeInstanceRef = MapType(TypeRef.textValue, TypeRef.partyValue).typeInstanceRef()
        val observersMember = Member("observers", observersType)
    }
}

/**
 * True when the name of the auditable annotation is among the protocol's annotation strings.
 */
fun ProtocolType.isAuditable(): Boolean = Builtins.DefinedAnnotation.auditable.name in annotations

fun List<String>.hasMultinodeAnnotation(): Boolean = Builtins.DefinedAnnotation.multinode.name in this

/**
 * An action of a protocol; [parties] pairs each party name with whether it is external to the protocol.
 */
data class ActionType(
    override val typeId: String,
    val parameters: List<Parameter>,
    private val parties: List<Pair<String, Boolean>>,
    val returnType: TypeInstanceRef = TypeRef.unitValue,
    val unanimous: Boolean = false,
) : DeclaredType() {
    fun actionParties(): List<Pair<String, Boolean>> = parties

    fun simpleName(): String = ProtoId.simpleName(ProtoId.parse(typeId))

    /**
     * No value is accepted, so checkType against an action type always throws.
     */
    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean = false
}

data class FunctionType(
    override val typeId: String,
    val parameters: List<Parameter>,
    val result: TypeInstanceRef = TypeRef.unitValue,
    val receiver: TypeInstanceRef? = null,
    val typeParameters: List<Type> = emptyList(),
    val isVararg: Boolean = false,
) : DeclaredType() {
    /**
     * Any function value or builtin reference is accepted; parameters and result type are not
     * compared.
     */
    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean = value is FunctionValue || value is BuiltinReference
}

data class NotificationType(
    override val typeId: String,
    val function: FunctionType,
    val annotations: List<String> = emptyList(),
) : DeclaredType() {
    override fun acceptsValue(value: Value, mode: TypeMatchMode): Boolean = value is NotificationValue && declares(value)
}

/**
 * A use of a type, as written in a declaration or carried by a value.
 */
open class TypeInstanceRef(private val type: Type) {
    /**
     * Open so that a subclass can resolve differently. A ProtoRef made from an id alone resolves
     * to UnknownType.
     */
    open val resolved: Type get() = type
    open val name: String get() = resolved.name

    fun accepts(other: TypeInstanceRef): Boolean = resolved.accepts(other.resolved)

    fun toDisplayString(): String = resolved.toDisplayString()

    /**
     * A plain ref and a ProtoRef are never equal in either direction, even when they describe the
     * same type.
     */
    override fun equals(other: Any?): Boolean = other is TypeInstanceRef && other !is ProtoRef && resolved == other.resolved

    /**
     * Hashes the resolved type, which keeps hashing consistent with equality by resolved type.
     */
    override fun hashCode(): Int = resolved.hashCode()

    override fun toString(): String = toDisplayString()
}

/**
 * A reference to a proto by its id; it resolves to the proto's type when it was made from that type.
 */
class ProtoRef(val protoId: ProtoId, type: Type? = null) : TypeInstanceRef(type ?: UnknownType) {
    /**
     * A ref made from an id alone resolves to UnknownType, whose acceptsValue is false for every
     * value.
     */
    constructor(name: String) : this(ProtoId.parse(name))
    /**
     * The type id is parsed, so it must start with "/" and be longer than one character; otherwise
     * ProtoId.parse throws IllegalArgumentException.
     */
    constructor(type: Type) : this(ProtoId.parse(type.typeId), type)

    override val name: String get() = protoId.value
    val prototypeId: String get() = protoId.value

    /**
     * Two refs to the same id are equal even when one resolves to UnknownType and the other to the
     * real type.
     */
    override fun equals(other: Any?): Boolean = other is ProtoRef && protoId == other.protoId

    override fun hashCode(): Int = protoId.hashCode()
}

/**
 * Names a built-in type constructor, such as List, before any type argument is given.
 */
data class MetaTypeRef(val name: String)

/**
 * MetaTypeRef names of the built-in type constructors, plus getters that build a fresh ref to a
 * common type on each access. Those fresh refs still compare equal, because equality uses the
 * resolved type.
 */
object TypeRef {
    val unit = MetaTypeRef("Unit")
    val text = MetaTypeRef("Text")
    val number = MetaTypeRef("Number")
    val boolean = MetaTypeRef("Boolean")
    val dateTime = MetaTypeRef("DateTime")
    val localDate = MetaTypeRef("LocalDate")
    val blob = MetaTypeRef("Blob")
    val list = MetaTypeRef("List")
    val set = MetaTypeRef("Set")
    val collection = MetaTypeRef("Collection")
    val map = MetaTypeRef("Map")
    val symbol = MetaTypeRef("Symbol")
    val period = MetaTypeRef("Period")
    val duration = MetaTypeRef("Duration")
    val test = MetaTypeRef("Test")
    val party = MetaTypeRef("Party")

    val unitValue: TypeInstanceRef get() = UnitType.typeInstanceRef()
    val textValue: TypeInstanceRef get() = TextType.typeInstanceRef()
    val partyValue: TypeInstanceRef get() = PartyType.typeInstanceRef()

    fun setValue(element: TypeInstanceRef): TypeInstanceRef = SetType(element).typeInstanceRef()
}

/**
 * Replaces the generic parameters of a function or struct by the type arguments of one invocation.
 */
class GenericSubstitutor(private val arguments: Map<TypeParameter, TypeInstanceRef>) {
    /**
     * Recurses into list, set and map element types; every other type, including a struct type
     * with parameters, is returned unchanged. Example: with T mapped to Number, List<T> becomes
     * List<Number>, while a parameter with no mapping stays as it is.
     */
    fun substituteTypeRef(ref: TypeInstanceRef): TypeInstanceRef =
        when (val type = ref.resolved) {
            is TypeParameter -> arguments[type] ?: ref
            is ListType -> ListType(substituteTypeRef(type.elementType)).typeInstanceRef()
            is SetType -> SetType(substituteTypeRef(type.elementType)).typeInstanceRef()
            is MapType -> MapType(substituteTypeRef(type.keyType), substituteTypeRef(type.valueType)).typeInstanceRef()
            else -> ref
        }

    companion object {
        /**
         * zip stops at the shorter list. Extra type arguments are dropped, and parameters left
         * without an argument stay unsubstituted and so accept any value.
         */
        fun from(
            templateParameters: List<TypeParameter>,
            typeArguments: List<TypeInstanceRef>,
        ): GenericSubstitutor = GenericSubstitutor(templateParameters.zip(typeArguments).toMap())
    }
}
