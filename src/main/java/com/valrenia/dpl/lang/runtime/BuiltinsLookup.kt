/*
 * Maps each runtime type to the table of built-in methods a script can call on its values, keyed
 * by the Kotlin class of the Type object rather than by the full type. Lookups go through get,
 * which falls back to the shared toText table for classes with no entry. For list and set types,
 * get also merges extra entries picked by the element type. The registry is one mutable map for
 * the whole process, so a set call changes what every later get returns for that class.
 */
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
import com.valrenia.dpl.lang.runtime.builtins.BlobMethods
import com.valrenia.dpl.lang.runtime.builtins.BooleanMethods
import com.valrenia.dpl.lang.runtime.builtins.DateTimeMethods
import com.valrenia.dpl.lang.runtime.builtins.DurationMethods
import com.valrenia.dpl.lang.runtime.builtins.ListSetMethods
import com.valrenia.dpl.lang.runtime.builtins.ListSetMethods.ListMethods
import com.valrenia.dpl.lang.runtime.builtins.ListSetMethods.SetMethods
import com.valrenia.dpl.lang.runtime.builtins.MapMethods
import com.valrenia.dpl.lang.runtime.builtins.Methods
import com.valrenia.dpl.lang.runtime.builtins.NumberMethods
import com.valrenia.dpl.lang.runtime.builtins.OptionMethods
import com.valrenia.dpl.lang.runtime.builtins.PeriodMethods
import com.valrenia.dpl.lang.runtime.builtins.SymbolMethods
import com.valrenia.dpl.lang.runtime.builtins.TestMethods
import com.valrenia.dpl.lang.runtime.builtins.TextMethods
import kotlin.reflect.KClass

object BuiltinsLookup {
    /**
     * Starts with one entry per built-in type class; because the key is the class, a list of
     * numbers and a list of text both read ListTypeVtable here and differ only through the extras
     * added in get.
     */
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

    /**
     * Replaces, without warning, any table already registered for the type's class, including the
     * built-in ones above. The given table is stored as is, so it lacks toText unless the caller
     * includes TypeVtable, and for list or set types get still merges the element-type extras on
     * top of it.
     */
    fun set(type: Type, vtable: Map<String, BuiltinValue>) {
        vtables[type::class] = vtable
    }

    /**
     * Map addition lets the right-hand side win on key clashes, so an extras entry such as sort
     * replaces any sort in the base table. Example: a list of numbers yields ListTypeVtable plus
     * sum and sort, while a list of booleans yields ListTypeVtable alone. For lists and sets a new
     * map is built on each call; other types get the stored map itself.
     */
    fun get(type: Type): Map<String, BuiltinValue> {
        val vtable = vtables[type::class] ?: TypeVtable
        return when (type) {
            is ListType -> vtable + listExtras(type)
            is SetType -> vtable + setExtras(type)
            else -> vtable
        }
    }

    /**
     * single() throws if the list type does not carry exactly one type parameter. Only number
     * lists get sum, and only number and text lists get sort, so sort is missing for every other
     * element type.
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
     * Sets gain only sum, and only for number elements; no set gets sort.
     */
    private fun setExtras(type: SetType): Map<String, BuiltinValue> =
        when (type.typeParams.single()) {
            is NumberType -> mapOf(
                "sum" to ListSetMethods.SetMethods.sum,
            )
            else -> mapOf()
        }
}

// Methods shared by every type; the type-specific tables below extend it.
val TypeVtable: Map<String, BuiltinValue> = mapOf("toText" to Methods.toText)

/**
 * TypeVtable is declared above the tables built from it, since top-level properties in a file are
 * initialized in the order written.
 */
val BlobTypeVtable: Map<String, BuiltinValue> =
    TypeVtable +
        mapOf(
            "filename" to BlobMethods.filename,
            "mimeType" to BlobMethods.mimeType,
        )

/**
 * Keys are the names scripts call and need not match the method object, as with plus mapped to
 * concat; sort and sum are absent here and come only from the element-type extras in get.
 */
val ListTypeVtable: Map<String, BuiltinValue> =
    TypeVtable +
        mapOf(
            "add" to ListMethods.add,
            "addAt" to ListMethods.addAt,
            "allMatch" to ListMethods.allMatch,
            "anyMatch" to ListMethods.anyMatch,
            "contains" to ListMethods.contains,
            "filter" to ListMethods.filter,
            "first" to ListMethods.first,
            "fold" to ListMethods.fold,
            "forEach" to ListMethods.forEach,
            "get" to ListMethods.get,
            "head" to ListMethods.head,
            "indexOf" to ListMethods.indexOf,
            "last" to ListMethods.last,
            "map" to ListMethods.map,
            "noneMatch" to ListMethods.noneMatch,
            "remove" to ListMethods.remove,
            "removeAt" to ListMethods.removeAt,
            "reverse" to ListMethods.reverse,
            "tail" to ListMethods.tail,
            "toSet" to ListMethods.toSet,
            "sortBy" to ListMethods.sortBy,
            "size" to ListMethods.size,
            "with" to ListMethods.with,
            "withAt" to ListMethods.withAt,
            "without" to ListMethods.without,
            "withoutAt" to ListMethods.withoutAt,
            "plus" to ListMethods.concat,
        )

/**
 * Sets carry no positional entries such as get, indexOf or removeAt; toList is the way to reach
 * them.
 */
val SetTypeVtable: Map<String, BuiltinValue> =
    TypeVtable +
        mapOf(
            "add" to SetMethods.add,
            "allMatch" to SetMethods.allMatch,
            "anyMatch" to SetMethods.anyMatch,
            "contains" to SetMethods.contains,
            "filter" to SetMethods.filter,
            "fold" to SetMethods.fold,
            "forEach" to SetMethods.forEach,
            "map" to SetMethods.map,
            "noneMatch" to SetMethods.noneMatch,
            "remove" to SetMethods.remove,
            "size" to SetMethods.size,
            "toList" to SetMethods.toList,
            "with" to SetMethods.with,
            "without" to SetMethods.without,
            "plus" to SetMethods.concat,
        )

/**
 * Maps expose no map, filter or fold entries; mapValues is the transforming one.
 */
val MapTypeVtable: Map<String, BuiltinValue> =
    TypeVtable +
        mapOf(
            "allMatch" to MapMethods.allMatch,
            "anyMatch" to MapMethods.anyMatch,
            "forEach" to MapMethods.forEach,
            "get" to MapMethods.get,
            "contains" to MapMethods.contains,
            "keys" to MapMethods.keys,
            "mapValues" to MapMethods.mapValues,
            "noneMatch" to MapMethods.noneMatch,
            "size" to MapMethods.size,
            "values" to MapMethods.values,
            "with" to MapMethods.with,
            "without" to MapMethods.without,
        )

/**
 * Options carry only presence checks and unwrapping.
 */
val OptionTypeVtable: Map<String, BuiltinValue> =
    TypeVtable +
        mapOf(
            "getOrElse" to OptionMethods.getOrElse,
            "getOrFail" to OptionMethods.getOrFail,
            "isPresent" to OptionMethods.isPresent,
        )

/**
 * Duration and period share the plus, minus and multiplyBy keys, but only durations have
 * toSeconds.
 */
val DurationTypeVtable: Map<String, BuiltinValue> =
    TypeVtable +
        mapOf(
            "minus" to DurationMethods.minus,
            "multiplyBy" to DurationMethods.multiplyBy,
            "plus" to DurationMethods.plus,
            "toSeconds" to DurationMethods.toSeconds,
        )

val PeriodTypeVtable: Map<String, BuiltinValue> =
    TypeVtable +
        mapOf(
            "minus" to PeriodMethods.minus,
            "multiplyBy" to PeriodMethods.multiplyBy,
            "plus" to PeriodMethods.plus,
        )

/**
 * Unlike numbers and text, date-times have no lessThan-style keys; ordering goes through isBefore,
 * isAfter and isBetween.
 */
val DateTimeTypeVtable: Map<String, BuiltinValue> =
    TypeVtable +
        mapOf(
            "day" to DateTimeMethods.day,
            "durationUntil" to DateTimeMethods.durationUntil,
            "firstDayOfMonth" to DateTimeMethods.firstDayOfMonth,
            "firstDayOfYear" to DateTimeMethods.firstDayOfYear,
            "hour" to DateTimeMethods.hour,
            "isAfter" to DateTimeMethods.isAfter,
            "isBefore" to DateTimeMethods.isBefore,
            "isBetween" to DateTimeMethods.isBetween,
            "lastDayOfMonth" to DateTimeMethods.lastDayOfMonth,
            "lastDayOfYear" to DateTimeMethods.lastDayOfYear,
            "minute" to DateTimeMethods.minute,
            "month" to DateTimeMethods.month,
            "nano" to DateTimeMethods.nano,
            "second" to DateTimeMethods.second,
            "startOfDay" to DateTimeMethods.startOfDay,
            "year" to DateTimeMethods.year,
            "zoneId" to DateTimeMethods.zoneId,
            "plus" to DateTimeMethods.plus,
            "minus" to DateTimeMethods.minus,
        )

/**
 * Operator-style keys point at shorter-named methods, for example multiplyBy to times and lessThan
 * to lt.
 */
val NumberTypeVtable: Map<String, BuiltinValue> =
    TypeVtable +
        mapOf(
            "isInteger" to NumberMethods.isInteger,
            "roundTo" to NumberMethods.roundTo,
            "plus" to NumberMethods.plus,
            "minus" to NumberMethods.minus,
            "multiplyBy" to NumberMethods.times,
            "divideBy" to NumberMethods.divide,
            "remainder" to NumberMethods.remainder,
            "lessThan" to NumberMethods.lt,
            "lessThanOrEqual" to NumberMethods.lte,
            "greaterThan" to NumberMethods.gt,
            "greaterThanOrEqual" to NumberMethods.gte,
            "negative" to NumberMethods.negative,
        )

/**
 * Text reuses the comparison key names of numbers, so a script can compare either with the same
 * call names.
 */
val TextTypeVtable: Map<String, BuiltinValue> =
    TypeVtable +
        mapOf(
            "plus" to TextMethods.plus,
            "lessThan" to TextMethods.lt,
            "lessThanOrEqual" to TextMethods.lte,
            "greaterThan" to TextMethods.gt,
            "greaterThanOrEqual" to TextMethods.gte,
        )

val BooleanTypeVtable: Map<String, BuiltinValue> =
    TypeVtable +
        mapOf(
            "not" to BooleanMethods.not,
        )

/**
 * Symbols have the same arithmetic keys as numbers but none of the comparison keys, and no
 * isInteger or roundTo.
 */
val SymbolTypeVtable: Map<String, BuiltinValue> =
    TypeVtable +
        mapOf(
            "toNumber" to SymbolMethods.toNumber,
            "unit" to SymbolMethods.unit,
            "plus" to SymbolMethods.plus,
            "minus" to SymbolMethods.minus,
            "multiplyBy" to SymbolMethods.times,
            "divideBy" to SymbolMethods.divide,
            "remainder" to SymbolMethods.remainder,
            "negative" to SymbolMethods.negative,
        )

/**
 * Built without TypeVtable, so toText is not found for test values, since get returns this map as
 * is.
 */
val TestTypeVtable: Map<String, BuiltinValue> =
    mapOf(
        "assertEquals" to TestMethods.assertEquals,
        "assertNotEquals" to TestMethods.assertNotEquals,
        "assertTrue" to TestMethods.assertTrue,
        "assertFalse" to TestMethods.assertFalse,
        "assertFails" to TestMethods.assertFails,
        "ok" to TestMethods.ok,
        "plan" to TestMethods.plan,
        "pcall" to TestMethods.pcall,
        "comment" to TestMethods.comment,
        "setTime" to TestMethods.setTime,
        "sleep" to TestMethods.sleep,
        "isSuccess" to TestMethods.isSuccess,
        "isFail" to TestMethods.isFail,
    )
