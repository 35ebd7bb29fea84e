package com.valrenia.dpl.lang.runtime

import com.valrenia.dpl.lang.BlobType
import com.valrenia.dpl.lang.BooleanType
import com.valrenia.dpl.lang.DateTimeType
import com.valrenia.dpl.lang.DurationType
import com.valrenia.dpl.lang.ListType
import com.valrenia.dpl.lang.MapType
import com.valrenia.dpl.lang.NumberType
import com.valrenia.dpl.lang.OptionType
import com.valrenia.dpl.lang.PeriodType
import com.valrenia.dpl.lang.SetType
import com.valrenia.dpl.lang.SymbolType
import com.valrenia.dpl.lang.TestType
import com.valrenia.dpl.lang.TextType
import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.runtime.builtins.ListSetMethods
import kotlin.reflect.KClass

object BuiltinsLookup {
    private val vtables = mutableMapOf<KClass<*>, Map<String, BuiltinValue>>(
        BlobType::class to BlobTypeVtable,
        SetType::class to SetTypeVtable,
        ListType::class to ListTypeVtable,
        MapType::class to MapTypeVtable,
        OptionType::class to OptionTypeVtable,
        DurationType::class to DurationTypeVtable,
        PeriodType::class to PeriodTypeVtable,
        DateTimeType::class to DateTimeTypeVtable,
        NumberType::class to NumberTypeVtable,
        SymbolType::class to SymbolTypeVtable,
        TestType::class to TestTypeVtable,
        BooleanType::class to BooleanTypeVtable,
        TextType::class to TextTypeVtable,
    )

    fun set(type: Type, vtable: Map<String, BuiltinValue>) {
        // Keyed by the runtime class of the given type, so one call replaces the table for every
        // type of that class, including the built-in defaults.
        vtables[type::class] = vtable
    }

    fun get(type: Type): Map<String, BuiltinValue> {
        // Types with no registered entry fall back to the shared TypeVtable, so a lookup never
        // returns null.
        val vtable = vtables[type::class] ?: TypeVtable
        // Extras are added with map plus, so an extra overrides a vtable entry of the same name.
        return when (type) {
            is ListType -> vtable + listExtras(type)
            is SetType -> vtable + setExtras(type)
            else -> vtable
        }
    }

    /**
     * single() throws unless the list type has exactly one type parameter. Numbers get sum and
     * sort and text gets sort only, so List<Number> sees both extras and List<Boolean> sees
     * neither.
     */
    private fun listExtras(type: ListType): Map<String, BuiltinValue> =
        when (type.typeParams.single()) {
            is NumberType -> mapOf(
                "sum" to ListSetMethods.ListMethods.sum,
                "sort" to ListSetMethods.ListMethods.sort,
            )
            is TextType -> mapOf(
                "sort" to ListSetMethods.ListMethods.sort,
            )
            else -> mapOf()
        }
    /**
     * Sets of numbers get sum but never sort; any other element type adds nothing.
     */
    private fun setExtras(type: SetType): Map<String, BuiltinValue> =
        when (type.typeParams.single()) {
            is NumberType -> mapOf(
                "sum" to ListSetMethods.SetMethods.sum,
            )
            else -> mapOf()
        }
}
