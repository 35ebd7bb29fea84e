/*
 * Implements the built-in Map operations of the NPL runtime as native handlers, in a registry
 * keyed by the qualified stdlib name of each function. Each handler gets an argument list whose
 * first element is the receiver map and whose later elements are the call's parameters. Handlers
 * either compute a result directly or call back into the RuntimeDelegate to invoke user lambdas or
 * to load prototypes for Optional and Pair structs. The map results are built as new LinkedHashMap
 * copies, so the receiver's iteration order is kept and its own map is left unchanged. Callers
 * read the whole registry through getStdlibFunctions.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.BooleanType
import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.Creator
import com.valrenia.npl.lang.FunctionValue
import com.valrenia.npl.lang.ListValue
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.SetValue
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.UnitValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.LambdaTypeRuntimeErrorException
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl
import com.valrenia.npl.lang.runtime.RuntimeDelegate

@Suppress("TooManyFunctions")
object MapMethods {
    /**
     * Public constants, so other code can refer to these two entries by name; they are also used
     * as registry keys below.
     */
    const val keys: String = "/Map<K, V>::lang/collection/keys"
    const val values: String = "/Map<K, V>::lang/collection/values"

    /**
     * Registry from qualified function name to handler; a lookup by any other name finds nothing
     * here.
     */
    private val stdlibFunctions: Map<String, NativeImpl> =
        mapOf(
            "/Map<K, V>::lang/collection/allMatch" to
                testPredicate("allMatch") { map, predicate ->
                    map.isEmpty() || map.entries.all(predicate)
                },
            "/Map<K, V>::lang/collection/anyMatch" to
                testPredicate("anyMatch") { map, predicate ->
                    !map.isEmpty() && map.entries.any(predicate)
                },
            "/Map<K, V>::lang/collection/contains" to Native.create { args -> containsImpl(args) },
            "/Map<K, V>::lang/collection/filter" to Native.withRuntime { runtime, args -> filterImpl(runtime, args) },
            "/Map<K, V>::lang/collection/forEach" to Native.withRuntime { runtime, args -> forEachImpl(runtime, args) },
            "/Map<K, V>::lang/collection/getOrNone" to
                Native.withRuntime { runtime, args -> getOrNoneImpl(runtime, args) },
            keys to Native.create { args -> keysImpl(args) },
            "/Map<K, V>::lang/collection/isEmpty" to Native.create { args -> isEmptyImpl(args) },
            "/Map<K, V>::lang/collection/isNotEmpty" to Native.create { list -> isNotEmptyImpl(list) },
            "/Map<K, V>::lang/collection/mapValues" to
                Native.withRuntime { runtime, args -> mapValuesImpl(runtime, args) },
            "/Map<K, V>::lang/collection/noneMatch" to
                testPredicate("noneMatch") { map, predicate ->
                    map.isEmpty() || !map.entries.any(predicate)
                },
            "/Map<K, V>::lang/collection/plus" to Native.create { list -> concatImpl(list) },
            "/Map<K, V>::lang/collection/size" to Native.create { list -> sizeImpl(list) },
            values to Native.create { list -> valuesImpl(list) },
            "/Map<K, V>::lang/collection/with" to Native.create { list -> withImpl(list) },
            "/Map<K, V>::lang/collection/without" to Native.create { list -> withoutImpl(list) },
            "/Map<K, V>::lang/collection/toList" to
                Native.withRuntime { runtime, args ->
                    toListImpl(runtime, args)
                },
        )

    /**
     * Builds the NativeImpl by hand and prepends the receiver when it is non-null, so index 0 is
     * the map and index 1 is the predicate, as testPredicateImpl expects. The target lambdas fix
     * the empty-map results: allMatch and noneMatch give true and anyMatch gives false, without
     * calling the predicate.
     */
    private fun testPredicate(
        name: String,
        target: (Map<Value, Value>, (Map.Entry<Value, Value>) -> Boolean) -> Boolean,
    ): NativeImpl =
        NativeImpl { runtime, receiver, params, _ ->
            val allObjects = listOfNotNull(receiver) + params
            testPredicateImpl(runtime, allObjects, name, target)
        }

    private fun testPredicateImpl(
        runtime: RuntimeDelegate,
        list: List<Value>,
        name: String,
        target: (Map<Value, Value>, (Map.Entry<Value, Value>) -> Boolean) -> Boolean,
    ): BooleanValue {
        // Argument errors report the builtin's name and the runtime type that was actually passed.
        val map = list[0] as? MapValue ?: throw ArgumentRuntimeErrorException(name, listOf(list[0].type.resolved))
        val predicate =
            list[1] as? FunctionValue ?: throw ArgumentRuntimeErrorException(name, listOf(list[1].type.resolved))
        // Adapts the NPL lambda to a Kotlin entry predicate by passing the key and the value as
        // two arguments. Because all and any short-circuit, the lambda is not called after the
        // first deciding entry, so allMatch stops at the first false.
        val predicateForEntries: (Map.Entry<Value, Value>) -> Boolean = { (key, value) ->
            val result = runtime.runInvoke(predicate, listOf(key, value))
            if (result !is BooleanValue) {
                // A non-Boolean lambda result aborts the whole call, and the error names the
                // builtin with "()" appended.
                throw LambdaTypeRuntimeErrorException(BooleanType, result.type.resolved, "$name()")
            }
            result.value
        }
        return BooleanValue(target(map.value, predicateForEntries))
    }

    private fun containsImpl(list: List<Value>): BooleanValue {
        val map: MapValue =
            list[0] as? MapValue ?: throw ArgumentRuntimeErrorException("contains", listOf(list[0].type.resolved))
        // The key is not type-checked; the lookup relies on Value equality and hashing.
        val key: Value = list[1]
        return BooleanValue(map.value.containsKey(key))
    }

    private fun filterImpl(
        runtime: RuntimeDelegate,
        list: List<Value>,
    ): MapValue {
        val map = list[0] as? MapValue ?: throw ArgumentRuntimeErrorException("filter", listOf(list[0].type.resolved))
        val predicate =
            list[1] as? FunctionValue ?: throw ArgumentRuntimeErrorException("filter", listOf(list[1].type.resolved))
        // Entries are tested in the receiver's iteration order. Kotlin's mutableMapOf is
        // insertion-ordered, and the LinkedHashMap copy keeps that order in the result. If any
        // lambda result is not Boolean, the call fails with no partial map returned.
        return map.value
            .filterTo(mutableMapOf()) { (key, value) ->
                val result: Value = runtime.runInvoke(predicate, listOf(key, value))
                if (result !is BooleanValue) {
                    throw LambdaTypeRuntimeErrorException(BooleanType, result.type.resolved, "filter()")
                }
                result.value
            }.let { LinkedHashMap(it) }
            .let(::MapValue)
    }

    private fun forEachImpl(
        runtime: RuntimeDelegate,
        list: List<Value>,
    ): UnitValue {
        val map = list[0] as? MapValue ?: throw ArgumentRuntimeErrorException("forEach", listOf(list[0].type.resolved))
        val mappingFunction =
            list[1] as? FunctionValue ?: throw ArgumentRuntimeErrorException("forEach", listOf(list[1].type.resolved))
        // The lambda runs once per entry, in map order, only for its side effects; its results are
        // discarded and the call always returns UnitValue.
        map.value.forEach { (k, v) -> runtime.runInvoke(mappingFunction, listOf(k, v)) }
        return UnitValue
    }

    private fun getOrNoneImpl(
        runtime: RuntimeDelegate,
        list: List<Value>,
    ): StructValue {
        val map =
            list[0] as? MapValue ?: throw ArgumentRuntimeErrorException("getOrNone", listOf(list[0].type.resolved))
        val key = list[1]
        // A missing key makes the lookup return null, which is passed on to createOptional along
        // with the runtime's prototype loader.
        return Creator.createOptional(runtime::runLoadProto, map.value[key])
    }

    private fun isEmptyImpl(args: List<Value>): Value {
        val map = args[0] as? MapValue ?: throw ArgumentRuntimeErrorException("isEmpty", listOf(args[0].type.resolved))
        return BooleanValue(map.value.isEmpty())
    }

    private fun isNotEmptyImpl(args: List<Value>): Value {
        val map =
            args[0] as? MapValue ?: throw ArgumentRuntimeErrorException("isNotEmpty", listOf(args[0].type.resolved))
        return BooleanValue(map.value.isNotEmpty())
    }

    private fun keysImpl(list: List<Value>): SetValue {
        // single() requires exactly one argument: Kotlin throws if the list is empty or holds more
        // than one element.
        val receiver = list.single()
        val map: MapValue =
            receiver as? MapValue ?: throw ArgumentRuntimeErrorException("keys", listOf(receiver.type.resolved))
        // A LinkedHashSet keeps the keys in the map's iteration order.
        return SetValue(map.value.keys.toCollection(LinkedHashSet()))
    }

    private fun mapValuesImpl(
        runtime: RuntimeDelegate,
        list: List<Value>,
    ): MapValue {
        val map: MapValue =
            list[0] as? MapValue ?: throw ArgumentRuntimeErrorException("mapValues", listOf(list[0].type.resolved))
        val mappingFunction =
            list[1] as? FunctionValue
                ?: throw ArgumentRuntimeErrorException("mapValues", listOf(list[1].type.resolved))
        // The keys and their order are kept. Each new value is whatever the lambda returns for
        // (key, value), and its type is not checked here.
        val mapped =
            map.value.mapValuesTo(LinkedHashMap()) { (k, v) ->
                runtime.runInvoke(
                    mappingFunction,
                    listOf(k, v),
                )
            }
        return MapValue(mapped)
    }

    private fun concatImpl(list: List<Value>): MapValue {
        val map =
            list[0] as? MapValue
                ?: throw ArgumentRuntimeErrorException("BinaryOperator.PLUS", listOf(list[0].type.resolved))
        val other =
            list[1] as? MapValue
                ?: throw ArgumentRuntimeErrorException("BinaryOperator.PLUS", listOf(list[1].type.resolved))
        // On duplicate keys the right operand wins, and the key keeps its position from the left
        // map. For example, {a:1} + {a:2, b:3} gives {a:2, b:3}.
        return MapValue(LinkedHashMap(map.value + other.value))
    }

    private fun sizeImpl(list: List<Value>): NumberValue {
        val receiver = list.single()
        val map: MapValue =
            receiver as? MapValue ?: throw ArgumentRuntimeErrorException("size", listOf(receiver.type.resolved))
        // The map's Int size becomes a NumberValue.
        return NumberValue(map.value.size)
    }

    private fun valuesImpl(list: List<Value>): ListValue {
        val receiver = list.single()
        val map: MapValue =
            receiver as? MapValue ?: throw ArgumentRuntimeErrorException("values", listOf(receiver.type.resolved))
        // Duplicate values are all kept, in the map's iteration order.
        return ListValue(
            map.value.values.toList(),
        )
    }

    private fun withImpl(list: List<Value>): MapValue {
        val map = list[0] as? MapValue ?: throw ArgumentRuntimeErrorException("with", listOf(list[0].type.resolved))
        val key = list[1]
        val value = list[2]
        // An existing key keeps its position and takes the new value; a new key is appended at the
        // end. For example, {a:1}.with(a, 5) gives {a:5}.
        return MapValue(LinkedHashMap(map.value + Pair(key, value)))
    }

    private fun withoutImpl(list: List<Value>): MapValue {
        val map = list[0] as? MapValue ?: throw ArgumentRuntimeErrorException("without", listOf(list[0].type.resolved))
        val key = list[1]
        // Removing an absent key returns an equal copy rather than failing.
        return MapValue(LinkedHashMap(map.value - key))
    }

    private fun toListImpl(
        runtime: RuntimeDelegate,
        args: List<Value>,
    ): ListValue {
        // Uses a plain cast, so a non-map argument raises a ClassCastException instead of an
        // ArgumentRuntimeErrorException.
        val map = args[0] as MapValue
        // An empty map returns an empty list before its type arguments are read.
        if (map.value.isEmpty()) {
            return Creator.createList(emptyList())
        }
        // Type arguments 0 and 1 of the map's resolved type are used as the key and value types of
        // every Pair built below.
        val keyType = map.type.resolved.typeArguments[0]
        val valueType = map.type.resolved.typeArguments[1]
        val listOfPairs = map.value.entries.map { Creator.createPair(runtime::runLoadProto, it.key, it.value, keyType, valueType) }
        return Creator.createList(listOfPairs)
    }

    /**
     * Returns the registry itself, not a copy.
     */
    fun getStdlibFunctions(): Map<String, NativeImpl> = stdlibFunctions
}
