/*
 * Builds runtime values from raw data and protos, and checks them against their declared types
 * where the proto defines them. List, set and map builders take their element types as given or
 * infer them from the values. Struct, union and enum builders check the data against the proto's
 * type and throw runtime errors that name the offending field, key or variant. Optional, pair and
 * indexed-element values are built from standard-library struct protos fetched through a
 * PrototypeLoader. These go through createStdlibStruct, which sets the slots directly without the
 * field checks of createStruct.
 */
package com.valrenia.npl.lang

import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.UndefinedPropertyRuntimeErrorException
import com.valrenia.npl.lang.runtime.UnknownFieldSetRuntimeErrorException
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.UUID

/**
 * Builds checked values; the standard library's structs are built from their protos, loaded by the given loader.
 */
object Creator {
    /**
     * Proto ids of the standard-library structs that createStdlibStruct loads.
     */
    const val OPTIONAL = "/lang/core/Optional"
    const val PAIR = "/lang/collection/Pair"
    const val INDEXED_ELEMENT = "/lang/collection/IndexedElement"

    /**
     * @throws ArgumentRuntimeErrorException naming [name] when [type] does not accept [value].
     */
    fun checkType(name: String, type: TypeInstanceRef, value: Value) {
        // The error reports the value's own resolved type, not the type that was expected.
        if (!type.resolved.acceptsValue(value)) {
            throw ArgumentRuntimeErrorException(name, listOf(value.type.resolved))
        }
    }

    fun createList(values: List<Value>, elementType: TypeInstanceRef = elementTypeOf(values)): ListValue = ListValue(values, elementType)

    /**
     * Copying into a LinkedHashSet drops duplicate values and keeps the order in which each value
     * was first seen.
     */
    fun createSet(values: Collection<Value>, elementType: TypeInstanceRef = elementTypeOf(values)): SetValue =
        SetValue(LinkedHashSet(values), elementType)

    fun createMap(
        values: Map<out Value, Value> = emptyMap(),
        keyType: TypeInstanceRef = elementTypeOf(values.keys),
        valueType: TypeInstanceRef = elementTypeOf(values.values),
    ): MapValue = MapValue(values, keyType, valueType)

    fun createDateTime(value: ZonedDateTime): DateTimeValue = DateTimeValue(value)

    fun createLocalDate(value: LocalDate): LocalDateValue = LocalDateValue(value)

    fun createBlob(text: String): BlobValue = BlobValue(text, "", "text/plain")

    fun createEnum(proto: EnumProto, name: String): EnumValue {
        // A name that is not among the enum's variants throws, naming the proto's type. The value
        // itself keeps only the name together with the proto's type ref.
        if (name !in proto.actualType.variants) {
            throw UndefinedPropertyRuntimeErrorException(name, proto.actualType)
        }
        return EnumValue(proto.type, name)
    }

    /**
     * Each call draws a fresh random UUID, so two identifiers made from the same proto are
     * distinct.
     */
    fun createIdentifier(proto: IdentifierProto): IdentifierValue = IdentifierValue(proto.type, UUID.randomUUID())

    /**
     * A union value is the value itself, once the union accepts it.
     */
    fun createUnion(proto: UnionProto, value: Value, typeArguments: List<TypeInstanceRef>): Value {
        // The check goes through UnionType.acceptsValue, which passes when any variant accepts the
        // value. On failure the error names the union's type id.
        checkType(proto.actualType.name, proto.actualType.typeInstanceRef(), value)
        return value
    }

    /**
     * Every field of the struct must be given, and nothing else; each is checked with the type arguments substituted.
     */
    fun createStruct(proto: StructProto, values: Map<String, Value>, typeArguments: List<TypeInstanceRef>): StructValue {
        // With no type arguments, the proto's type is used as is. The substitutor then maps
        // nothing, so fields typed by a type parameter accept any value.
        val type = if (typeArguments.isEmpty()) proto.actualType else proto.actualType.withTypeArguments(typeArguments)
        val substitutor = GenericSubstitutor.from(type.typeParameters, typeArguments)
        // Unknown keys are rejected before any field is checked, and only the first unknown key
        // found is reported.
        values.keys.firstOrNull { type.findMember(it) == null }?.let {
            throw UnknownFieldSetRuntimeErrorException(it, type.toDisplayString())
        }
        val slots = LinkedHashMap<String, Value>()
        // Fields are visited in declaration order, so a missing earlier field is reported before a
        // type error in a later one. The slots keep that order.
        type.fields.forEach { field ->
            val value = values[field.name] ?: throw UndefinedPropertyRuntimeErrorException(field.name, type)
            // Example: for a struct Box<T> with field item of type T and type argument Number, the
            // field type becomes Number, so a Text item throws.
            checkType(field.name, substitutor.substituteTypeRef(field.type), value)
            slots[field.name] = value
        }
        return StructValue(ProtoRef(type), slots)
    }

    /**
     * An optional holds its value in the slot "result"; an empty one has no slot.
     */
    fun createOptional(loader: PrototypeLoader, value: Value?, type: TypeInstanceRef? = null): StructValue =
        createStdlibStruct(
            loader,
            OPTIONAL,
            listOf(type ?: value?.type ?: UnknownType.typeInstanceRef()),
            if (value == null) emptyMap() else mapOf("result" to value),
        )

    fun createPair(
        loader: PrototypeLoader,
        first: Value,
        second: Value,
        firstType: TypeInstanceRef,
        secondType: TypeInstanceRef,
    ): StructValue = createStdlibStruct(loader, PAIR, listOf(firstType, secondType), mapOf("first" to first, "second" to second))

    fun createIndexedElement(loader: PrototypeLoader, index: NumberValue, element: Value): StructValue =
        createStdlibStruct(loader, INDEXED_ELEMENT, listOf(element.type), mapOf("index" to index, "element" to element))

    private fun createStdlibStruct(
        loader: PrototypeLoader,
        protoId: String,
        typeArguments: List<TypeInstanceRef>,
        slots: Map<String, Value>,
    ): StructValue {
        // The cast requires the id to name a struct proto; any other proto kind throws
        // ClassCastException. The given slots are stored without checking them against the
        // struct's fields.
        val proto = loader.loadProto(ProtoRef(protoId)) as StructProto
        return StructValue(ProtoRef(proto.actualType.withTypeArguments(typeArguments)), slots)
    }
}
