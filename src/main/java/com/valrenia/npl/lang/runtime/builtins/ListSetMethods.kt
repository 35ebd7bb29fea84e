/*
 * Implements the native collection built-ins and maps each signature key to the Kotlin handler
 * that runs it. Every handler gets the call's arguments as a list, with the receiver collection at
 * index 0. It narrows argument types with safe casts and throws ArgumentRuntimeErrorException when
 * a cast fails. It then builds a fresh value through Creator, so the input collection is never
 * mutated. Handlers that take a lambda call back into the interpreter through
 * RuntimeDelegate.runInvoke once per element, in iteration order. Predicate lambdas must return a
 * BooleanValue. The top-level map merges the general Collection entries with the nested
 * ListMethods and SetMethods maps.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.BooleanType
import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.CollectionType
import com.valrenia.npl.lang.CollectionValue
import com.valrenia.npl.lang.Creator
import com.valrenia.npl.lang.FunctionProto
import com.valrenia.npl.lang.FunctionType
import com.valrenia.npl.lang.FunctionValue
import com.valrenia.npl.lang.ListValue
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.PrototypeLoader
import com.valrenia.npl.lang.ScalarValue
import com.valrenia.npl.lang.SetValue
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.UnitValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.IndexExceedsBoundsRuntimeErrorException
import com.valrenia.npl.lang.runtime.InvalidIntegerRuntimeErrorException
import com.valrenia.npl.lang.runtime.InvalidListSizeRuntimeErrorException
import com.valrenia.npl.lang.runtime.LambdaTypeRuntimeErrorException
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl
import com.valrenia.npl.lang.runtime.RuntimeDelegate

import java.math.BigDecimal

/**
 * Holds handlers that accept any CollectionValue, list or set, plus the nested list-only and
 * set-only groups.
 */
object ListSetMethods {
    /**
     * Public constants so these keys can be referenced outside this map; the map below uses the
     * same constants, so the strings cannot drift apart.
     */
    const val size = "/Collection<T>::lang/collection/size"
    const val asList = "/Collection<T>::lang/collection/asList"

    /**
     * Native.create wraps handlers that need only the argument list, and Native.withRuntime wraps
     * those whose first parameter is the RuntimeDelegate. On a duplicate key in the map merge the
     * right-hand entry wins, but the List and Set keys differ by their receiver prefix, so they do
     * not collide.
     */
    val stdlibFunctions: Map<String, NativeImpl> =
        mapOf(
            "/Collection<T>::lang/collection/allMatch" to Native.withRuntime(::allMatchImpl),
            "/Collection<T>::lang/collection/anyMatch" to Native.withRuntime(::anyMatchImpl),
            "/Collection<T>::lang/collection/contains" to Native.create(::containsImpl),
            "/Collection<T>::lang/collection/flatMap" to Native.withRuntime(::flatMapImpl),
            "/Collection<T>::lang/collection/fold" to Native.withRuntime(::foldImpl),
            "/Collection<T>::lang/collection/forEach" to Native.withRuntime(::forEachImpl),
            "/Collection<T>::lang/collection/isEmpty" to Native.create(::isEmptyImpl),
            "/Collection<T>::lang/collection/isNotEmpty" to Native.create(::isNotEmptyImpl),
            "/Collection<T>::lang/collection/map" to Native.withRuntime(::mapImpl),
            "/Collection<T>::lang/collection/noneMatch" to Native.withRuntime(::noneMatchImpl),
            size to Native.create(::sizeImpl),
            "/Collection<Number>::lang/collection/sum" to Native.create(::sumImpl),
            "/Collection<Collection<T>>::lang/collection/flatten" to Native.create(::flattenImpl),
            asList to Native.create(::asListImpl),
        ) + ListMethods.stdlibFunctions + SetMethods.stdlibFunctions

    /**
     * Kotlin all stops at the first false, so the lambda is not invoked for the remaining
     * elements; an empty collection yields true without any invocation.
     */
    private fun allMatchImpl(runtime: RuntimeDelegate, list: List<Value>): Value {
        val (collection, lambda) = checkCollectionOperationType("allMatch", list)
        val allMatch = collection.value.all {
            // Each element is passed as the lambda's only argument; any non-Boolean result aborts
            // the whole call with a LambdaTypeRuntimeErrorException naming allMatch().
            runtime.runInvoke(lambda, listOf(it)).let { result ->
                if (result is BooleanValue) {
                    result.value
                } else {
                    throw LambdaTypeRuntimeErrorException(
                        expected = BooleanType,
                        actual = result.type.resolved,
                        fun_ = "allMatch()",
                    )
                }
            }
        }
        return BooleanValue(allMatch)
    }

    /**
     * Kotlin any stops at the first true, and an empty collection yields false without invoking
     * the lambda.
     */
    private fun anyMatchImpl(runtime: RuntimeDelegate, list: List<Value>): Value {
        val (collection, lambda) = checkCollectionOperationType("anyMatch", list)
        val anyMatch = collection.value.any {
            runtime.runInvoke(lambda, listOf(it)).let { result ->
                if (result is BooleanValue) {
                    result.value
                } else {
                    throw LambdaTypeRuntimeErrorException(
                        expected = BooleanType,
                        actual = result.type.resolved,
                        fun_ = "anyMatch()",
                    )
                }
            }
        }
        return BooleanValue(anyMatch)
    }

    /**
     * The value searched for is taken from index 1 as is; a match depends on equality of the
     * element values, so no lambda or runtime is needed.
     */
    private fun containsImpl(list: List<Value>): Value {
        val collection =
            list[0] as? CollectionValue
                ?: throw ArgumentRuntimeErrorException("contains", listOf(list[0].type.resolved))
        return BooleanValue(collection.value.contains(list[1]))
    }

    /**
     * Shared by the list and set filter handlers; it always returns a plain List in the receiver's
     * iteration order, and each caller decides whether to wrap it as a list or a set.
     */
    private fun filter(
        collectionValue: CollectionValue,
        functionValue: FunctionValue,
        runtime: RuntimeDelegate,
    ): List<Value> =
        collectionValue.value.filter { element: Value ->
            runtime.runInvoke(functionValue, listOf(element)).let { result ->
                if (result is BooleanValue) {
                    result.value
                } else {
                    throw LambdaTypeRuntimeErrorException(
                        expected = BooleanType,
                        actual = result.type.resolved,
                        fun_ = "filter()",
                    )
                }
            }
        }

    /**
     * Works for both lists and sets because only the element count is inspected.
     */
    private fun isEmptyImpl(args: List<Value>): Value {
        val value =
            args[0] as? CollectionValue
                ?: throw ArgumentRuntimeErrorException("isEmpty", listOf(args[0].type.resolved))
        return BooleanValue(value.value.isEmpty())
    }

    private fun isNotEmptyImpl(args: List<Value>): Value {
        val value =
            args[0] as? CollectionValue
                ?: throw ArgumentRuntimeErrorException("isNotEmpty", listOf(args[0].type.resolved))
        return BooleanValue(!value.value.isEmpty())
    }

    /**
     * The result is always a list, even for a set receiver, so equal results are kept: mapping {1,
     * 2} with a lambda returning 0 gives [0, 0].
     */
    private fun mapImpl(
        runtime: RuntimeDelegate,
        list: List<Value>,
    ): Value {
        val (collection, func) = checkCollectionOperationType("map", list)

        // Invocations happen in iteration order, one per element, so a lambda with side effects
        // sees the elements in that order.
        val results = collection.value.map { runtime.runInvoke(func, listOf(it)) }
        runtime.runLoadProto<FunctionProto>(func.protoRef)

        return Creator.createList(results)
    }

    /**
     * A count larger than the size yields the whole collection. A non-integral or out-of-int-range
     * count makes intValueExact throw ArithmeticException, and a negative count makes take throw
     * IllegalArgumentException.
     */
    private fun takeFirstImpl(args: List<Value>): Value {
        val collection =
            args[0] as? CollectionValue
                ?: throw ArgumentRuntimeErrorException("takeFirst", listOf(args[0].type.resolved))

        return takeImpl(collection) { it.value.take((args[1] as NumberValue).value.intValueExact()) }
    }

    /**
     * toList is needed because takeLast is defined on List, not on general collections; for a set,
     * the last elements follow the set's iteration order.
     */
    private fun takeLastImpl(args: List<Value>): Value {
        val collection =
            args[0] as? CollectionValue
                ?: throw ArgumentRuntimeErrorException("takeLast", listOf(args[0].type.resolved))

        return takeImpl(collection) { it.value.toList().takeLast((args[1] as NumberValue).value.intValueExact()) }
    }

    /**
     * Keeps the receiver's kind, so a set in gives a set out. The when has no else branch, so as
     * an expression it compiles only because SetValue and ListValue cover every CollectionValue.
     */
    private fun takeImpl(
        collection: CollectionValue,
        take: (CollectionValue) -> List<Value>,
    ): Value {
        return when (collection) {
            is SetValue -> Creator.createSet(take(collection))
            is ListValue -> Creator.createList(take(collection))
        }
    }

    /**
     * The function's prototype is loaded first so its declared result type can be checked before
     * any element is processed. A lambda not typed to return a collection fails without being
     * invoked at all.
     */
    private fun flatMapImpl(
        runtime: RuntimeDelegate,
        list: List<Value>,
    ): Value {
        val (collection, func) = checkCollectionOperationType("flatMap", list)
        val proto = runtime.runLoadProto(func.protoRef) as FunctionProto
        val type = (proto.actualType as FunctionType).result
        if (type.resolved !is CollectionType) {
            throw ArgumentRuntimeErrorException("flatMap", listOf(type.resolved))
        }

        val results =
            collection.value.flatMap {
                val retVal = runtime.runInvoke(func, listOf(it))
                (retVal as CollectionValue).value
            }
        return Creator.createList(results)
    }

    /**
     * Removes exactly one level of nesting; inner lists and sets may be mixed, so [[1, 2], {3}]
     * gives [1, 2, 3] in outer-then-inner order.
     */
    private fun flattenImpl(list: List<Value>): Value {
        val collection =
            list[0] as? CollectionValue
                ?: throw ArgumentRuntimeErrorException("flatten", listOf(list[0].type.resolved))
        val results = collection.value.map { it as CollectionValue }.flatMap { it.value }
        return Creator.createList(results)
    }

    /**
     * Kotlin none stops at the first true, so later elements are not tested; an empty collection
     * yields true.
     */
    private fun noneMatchImpl(
        runtime: RuntimeDelegate,
        list: List<Value>,
    ): Value {
        val (collection, lambda) = checkCollectionOperationType("noneMatch", list)
        val noneMatch = collection.value.none {
            runtime.runInvoke(lambda, listOf(it)).let { result ->
                if (result is BooleanValue) {
                    result.value
                } else {
                    throw LambdaTypeRuntimeErrorException(
                        expected = BooleanType,
                        actual = result.type.resolved,
                        fun_ = "noneMatch()",
                    )
                }
            }
        }
        return BooleanValue(noneMatch)
    }

    /**
     * list.single() requires exactly one argument and throws otherwise; the element count is
     * widened to Long for the NumberValue.
     */
    private fun sizeImpl(list: List<Value>): NumberValue {
        val value =
            list.single() as? CollectionValue
                ?: throw ArgumentRuntimeErrorException("size", listOf(list.single().type.resolved))
        return NumberValue(value.value.size.toLong())
    }

    /**
     * Arguments are the collection, the start value and a two-argument function, in that order;
     * the type of the start value is not checked here.
     */
    private fun foldImpl(
        runtime: RuntimeDelegate,
        input: List<Value>,
    ): Value {
        val collection =
            input[0] as? CollectionValue
                ?: throw ArgumentRuntimeErrorException("fold", listOf(input[0].type.resolved))
        val startVal = input[1]
        val operation =
            input[2] as? FunctionValue
                ?: throw ArgumentRuntimeErrorException("fold", listOf(input[2].type.resolved))
        // The accumulator is passed first and the element second. With [1, 2, 3], start 0 and
        // addition, the accumulator goes 0, 1, 3, 6; an empty collection returns the start value
        // unchanged.
        return collection.value.fold(startVal) { a, b -> runtime.runInvoke(operation, listOf(a, b)) }
    }

    /**
     * The lambda's results are discarded, so only its effects matter; the handler always returns
     * UnitValue.
     */
    private fun forEachImpl(
        runtime: RuntimeDelegate,
        input: List<Value>,
    ): Value {
        val (collection, lambda) = checkCollectionOperationType("forEach", input)

        collection.value.forEach {
            runtime.runInvoke(lambda, listOf(it))
        }

        return UnitValue
    }

    /**
     * The sequence is lazy, so the first non-number aborts the call before later elements are
     * read. The error reports the collection's type, not the element's.
     */
    private fun sumImpl(list: List<Value>): Value {
        val value =
            list.single() as? CollectionValue
                ?: throw ArgumentRuntimeErrorException("sum", listOf(list.single().type.resolved))

        // Summing starts from BigDecimal.ZERO, so an empty collection gives 0. BigDecimal addition
        // is exact, so 0.1 + 0.2 gives exactly 0.3.
        val sum =
            value.value
                .asSequence()
                .map { element ->
                    element as? NumberValue
                        ?: throw ArgumentRuntimeErrorException("sum", listOf(value.type.resolved))
                }
                .map { it.value }
                .fold(BigDecimal.ZERO) { a: BigDecimal, b: BigDecimal -> a.add(b) }
        return NumberValue(sum)
    }

    /**
     * Wrong arity fails through Kotlin check with an IllegalStateException, unlike the type
     * mismatches, which raise ArgumentRuntimeErrorException.
     */
    private fun checkCollectionOperationType(
        name: String,
        input: List<Value>,
    ): Pair<CollectionValue, FunctionValue> {
        check(input.size == 2) { "$name() requires 2 input arguments" }
        val collection =
            input[0] as? CollectionValue
                ?: throw ArgumentRuntimeErrorException(name, listOf(input[0].type.resolved))
        val func =
            input[1] as? FunctionValue
                ?: throw ArgumentRuntimeErrorException(name, listOf(input[1].type.resolved))
        return collection to func
    }

    /**
     * List-only built-ins: every receiver is cast to ListValue, so a set passed here is rejected.
     */
    object ListMethods {
        const val get = "/List<T>::lang/collection/get"
        const val zipOrFail = "/List<T>::lang/collection/zipOrFail"

        /**
         * sort is registered under both a Text and a Number key with the same handler, and
         * takeFirst and takeLast reuse the outer functions shared with SetMethods.
         */
        val stdlibFunctions: Map<String, NativeImpl> =
            mapOf(
                "/List<T>::lang/collection/filter" to Native.withRuntime(::filterImpl),
                "/List<T>::lang/collection/findFirstOrNone" to Native.withRuntime(::findFirstOrNoneImpl),
                "/List<T>::lang/collection/firstOrNone" to Native.withRuntime(::firstOrNoneImpl),
                get to Native.create(::getImpl),
                "/List<T>::lang/collection/head" to Native.create(::headImpl),
                "/List<T>::lang/collection/indexOfOrNone" to Native.withRuntime(::indexOfOrNoneImpl),
                "/List<T>::lang/collection/lastOrNone" to Native.withRuntime(::lastOrNoneImpl),
                "/List<T>::lang/collection/plus" to Native.create(::concatImpl),
                "/List<T>::lang/collection/reverse" to Native.create(::reverseImpl),
                "/List<T>::lang/collection/sortBy" to Native.withRuntime(::sortByImpl),
                "/List<T>::lang/collection/tail" to Native.create(::tailImpl),
                "/List<T>::lang/collection/toSet" to Native.create(::toSetImpl),
                "/List</lang/collection/Pair<S, T>>::lang/collection/toMap" to Native.create(::toMapImpl),
                "/List<T>::lang/collection/with" to Native.create(::withImpl),
                "/List<T>::lang/collection/withAt" to Native.create(::withAtImpl),
                "/List<T>::lang/collection/withIndex" to Native.withRuntime(::withIndexImpl),
                "/List<T>::lang/collection/without" to Native.create(::withoutImpl),
                "/List<T>::lang/collection/withoutAt" to Native.create(::withoutAtImpl),
                zipOrFail to Native.withRuntime(::zipOrFailImpl),
                // not generic
                "/List<Text>::lang/collection/sort" to Native.create(::sortImpl),
                "/List<Number>::lang/collection/sort" to Native.create(::sortImpl),
                "/List<T>::lang/collection/takeFirst" to Native.create(::takeFirstImpl),
                "/List<T>::lang/collection/takeLast" to Native.create(::takeLastImpl),
            )

        /**
         * The left elements come first, then the right, and duplicates are kept.
         */
        private fun concatImpl(list: List<Value>): Value {
            val lhs =
                list[0] as? ListValue
                    ?: throw ArgumentRuntimeErrorException("plus", listOf(list[0].type.resolved))
            val rhs =
                list[1] as? ListValue
                    ?: throw ArgumentRuntimeErrorException("plus", listOf(list[1].type.resolved))
            return Creator.createList(lhs.value + rhs.value)
        }

        /**
         * Appends the new element at the end of a copy.
         */
        private fun withImpl(list: List<Value>): Value {
            val collection =
                list[0] as? ListValue
                    ?: throw ArgumentRuntimeErrorException("add", listOf(list[0].type.resolved))
            return Creator.createList(collection.value + list[1])
        }

        /**
         * Kotlin List minus removes only the first equal element, so [1, 2, 1] without 1 gives [2,
         * 1].
         */
        private fun withoutImpl(list: List<Value>): Value {
            val collection =
                list[0] as? ListValue
                    ?: throw ArgumentRuntimeErrorException("remove", listOf(list[0].type.resolved))
            return Creator.createList(collection.value - list[1])
        }

        /**
         * Arguments are the list, the element and then the index.
         */
        private fun withAtImpl(list: List<Value>): Value {
            val collection =
                list[0] as? ListValue
                    ?: throw ArgumentRuntimeErrorException("addAt", listOf(list[0].type.resolved))
            val element = list[1]
            val index =
                (list[2] as? NumberValue)
                    ?: throw ArgumentRuntimeErrorException("addAt", listOf(list[2].type.resolved))

            // intValueExact throws for fractional values such as 2.5 and for values beyond the int
            // range such as 2^31; both are reported as InvalidIntegerRuntimeErrorException.
            val indexInt =
                try {
                    index.value.intValueExact()
                } catch (e: ArithmeticException) {
                    throw InvalidIntegerRuntimeErrorException(index)
                }

            // Unlike get, the index may equal the size: on a list of 3, index 3 appends at the
            // end, while 4 is out of bounds.
            if (indexInt < 0 || indexInt > collection.value.size) {
                throw IndexExceedsBoundsRuntimeErrorException(indexInt, collection.value.size)
            }

            // The list is copied into a mutable list before insertion, so the receiver's list is
            // left unchanged.
            return Creator.createList(collection.value.toMutableList().apply { add(indexInt, element) })
        }

        /**
         * Uses the ListMethods overload of checkCollectionOperationType, which shadows the outer
         * one, so the receiver must be a ListValue.
         */
        private fun filterImpl(
            runtime: RuntimeDelegate,
            list: List<Value>,
        ): Value {
            val (collection, lambda) = checkCollectionOperationType("filter", list)
            val filtered = filter(collection, lambda, runtime)
            return Creator.createList(filtered)
        }

        private fun findFirstOrNoneImpl(
            runtime: RuntimeDelegate,
            list: List<Value>,
        ): Value {
            val (collection, lambda) = checkCollectionOperationType("findFirstOrNone", list)
            // firstOrNull stops at the first element whose lambda returns true; no match gives
            // null, which becomes an empty optional.
            val result = collection.value.firstOrNull { element ->
                runtime.runInvoke(lambda, listOf(element)).let { result ->
                    if (result is BooleanValue) {
                        result.value
                    } else {
                        throw LambdaTypeRuntimeErrorException(
                            expected = BooleanType,
                            actual = result.type.resolved,
                            fun_ = "findFirstOrNone()",
                        )
                    }
                }
            }
            // The PrototypeLoader lets Creator load prototypes through the runtime while it builds
            // the optional value.
            return Creator.createOptional(PrototypeLoader { runtime.runLoadProto(it) }, result)
        }

        /**
         * Returns the stored element itself, not a copy.
         */
        private fun getImpl(list: List<Value>): Value {
            val collection =
                list[0] as? ListValue
                    ?: throw ArgumentRuntimeErrorException("get", listOf(list[0].type.resolved))

            val index =
                (list[1] as? NumberValue)
                    ?: throw ArgumentRuntimeErrorException("get", listOf(list[1].type.resolved))

            val indexInt =
                try {
                    index.value.intValueExact()
                } catch (e: ArithmeticException) {
                    throw InvalidIntegerRuntimeErrorException(index)
                }

            // The upper bound is exclusive, so on a list of 3 the valid indices are 0 to 2.
            if (indexInt < 0 || indexInt >= collection.value.size) {
                throw IndexExceedsBoundsRuntimeErrorException(indexInt, collection.value.size)
            }

            return collection.value[indexInt]
        }

        /**
         * Returns every element except the last: [1, 2, 3] gives [1, 2], and an empty list gives
         * an empty list.
         */
        private fun headImpl(list: List<Value>): Value {
            val value =
                list.single() as? ListValue
                    ?: throw ArgumentRuntimeErrorException("head", listOf(list.single().type.resolved))
            return Creator.createList(value.value.dropLast(1))
        }

        /**
         * Returns every element except the first: [1, 2, 3] gives [2, 3], and an empty list gives
         * an empty list rather than failing.
         */
        private fun tailImpl(list: List<Value>): Value {
            val value =
                list.single() as? ListValue
                    ?: throw ArgumentRuntimeErrorException("tail", listOf(list.single().type.resolved))
            return Creator.createList(value.value.drop(1))
        }

        private fun firstOrNoneImpl(
            runtime: RuntimeDelegate,
            list: List<Value>,
        ): Value {
            val value =
                list.single() as? ListValue
                    ?: throw ArgumentRuntimeErrorException(
                        "firstOrNone",
                        listOf(list.single().type.resolved),
                    )
            // An empty list gives null from firstOrNull and so an empty optional.
            return Creator.createOptional(PrototypeLoader { runtime.runLoadProto(it) }, value.value.firstOrNull())
        }

        private fun lastOrNoneImpl(
            runtime: RuntimeDelegate,
            list: List<Value>,
        ): Value {
            val value =
                list.single() as? ListValue
                    ?: throw ArgumentRuntimeErrorException("lastOrNone", listOf(list.single().type.resolved))
            // lastOrNull likewise maps an empty list to an empty optional.
            return Creator.createOptional(PrototypeLoader { runtime.runLoadProto(it) }, value.value.lastOrNull())
        }

        private fun indexOfOrNoneImpl(
            runtime: RuntimeDelegate,
            list: List<Value>,
        ): Value {
            val collection =
                list[0] as? ListValue
                    ?: throw ArgumentRuntimeErrorException("indexOfOrNone", listOf(list[0].type.resolved))
            // indexOf finds the first equal element, so in [a, b, a] the index of a is 0. The
            // value -1 for no match is turned into null and so into an empty optional.
            val index = collection.value.indexOf(list[1]).takeIf { it != -1 }?.let { NumberValue(it) }
            return Creator.createOptional(PrototypeLoader { runtime.runLoadProto(it) }, index)
        }

        private fun withoutAtImpl(list: List<Value>): Value {
            val collection =
                list[0] as? ListValue
                    ?: throw ArgumentRuntimeErrorException("removeAt", listOf(list[0].type.resolved))
            val index =
                list[1] as? NumberValue
                    ?: throw ArgumentRuntimeErrorException("removeAt", listOf(list[1].type.resolved))

            val indexInt =
                try {
                    index.value.intValueExact()
                } catch (e: ArithmeticException) {
                    throw InvalidIntegerRuntimeErrorException(index)
                }

            // The upper bound is exclusive here, unlike withAt, because the index must name an
            // existing element.
            if (indexInt < 0 || indexInt >= collection.value.size) {
                throw IndexExceedsBoundsRuntimeErrorException(indexInt, collection.value.size)
            }

            // The element is removed from a mutable copy, so the receiver's list is left
            // unchanged.
            return Creator.createList(collection.value.toMutableList().apply { removeAt(indexInt) })
        }

        private fun withIndexImpl(
            runtime: RuntimeDelegate,
            list: List<Value>,
        ): Value {
            val thisList =
                list.single() as? ListValue
                    ?: throw ArgumentRuntimeErrorException("withIndex", listOf(list.single().type.resolved))

            // Indices are 0-based, following mapIndexed: [x, y] gives elements pairing 0 with x
            // and 1 with y.
            return Creator.createList(
                thisList.value.mapIndexed { index, elem ->
                    Creator.createIndexedElement(PrototypeLoader { runtime.runLoadProto(it) }, NumberValue(index), elem)
                },
            )
        }

        /**
         * The zipped pairs are typed with the two type arguments of the call.
         */
        @Suppress("UNCHECKED_CAST")
        private fun zipOrFailImpl(
            runtime: RuntimeDelegate,
            list: List<Value>,
            typeArguments: List<TypeInstanceRef>,
        ): Value {
            // A wrong count of type arguments fails through Kotlin check with an
            // IllegalStateException.
            check(typeArguments.size == 2) { "Expected 2 type arguments" }
            val thisList =
                list[0] as? ListValue
                    ?: throw ArgumentRuntimeErrorException("zipOrFail", listOf(list[0].type.resolved))
            val otherList =
                list[1] as? ListValue
                    ?: throw ArgumentRuntimeErrorException("zipOrFail", listOf(list[1].type.resolved))

            // Sizes are compared before zipping, because Kotlin zip would otherwise cut the result
            // to the shorter list without an error.
            if (otherList.value.size != thisList.value.size) {
                throw InvalidListSizeRuntimeErrorException("other", thisList.value.size, otherList.value.size)
            }

            val thisType = typeArguments[0]
            val otherType = typeArguments[1]

            return Creator.createList(
                thisList.value.zip(otherList.value).map {
                    Creator.createPair(
                        PrototypeLoader { ref -> runtime.runLoadProto(ref) },
                        it.first,
                        it.second,
                        thisType,
                        otherType,
                    )
                },
            )
        }

        private fun reverseImpl(list: List<Value>): Value {
            val value =
                list.single() as? ListValue
                    ?: throw ArgumentRuntimeErrorException("reverse", listOf(list.single().type.resolved))
            return Creator.createList(value.value.reversed())
        }

        /**
         * sortedWith is stable, so elements that compare equal keep their relative order.
         */
        private fun sortImpl(list: List<Value>): Value {
            val value =
                list.single() as? ListValue
                    ?: throw ArgumentRuntimeErrorException("sort", listOf(list.single().type.resolved))
            return Creator.createList(value.value.sortedWith(ValueComparator))
        }

        private fun sortByImpl(
            runtime: RuntimeDelegate,
            list: List<Value>,
        ): Value {
            // The ListMethods check is used, so only list receivers are accepted.
            val (collection, lambda) = checkCollectionOperationType("sortBy", list)
            // elements are ordered by the values the lambda selects for them
            val comparator: (Value, Value) -> Int = { a, b ->
                ValueComparator.compare(runtime.runInvoke(lambda, listOf(a)), runtime.runInvoke(lambda, listOf(b)))
            }
            // The lambda runs twice per comparison, so each element's key is computed many times,
            // and equal keys keep their original order.
            val sorted = collection.value.sortedWith(comparator)
            return Creator.createList(sorted)
        }

        private fun toSetImpl(list: List<Value>): Value {
            val value =
                list.single() as? ListValue
                    ?: throw ArgumentRuntimeErrorException("toSet", listOf(list.single().type.resolved))
            // The list is handed to Creator.createSet as is.
            return Creator.createSet(value.value)
        }

        /**
         * Expects a list of two-slot structs; each struct's first slot becomes a key and its
         * second slot the value.
         */
        private fun toMapImpl(list: List<Value>): Value {
            val value =
                list.single() as? ListValue
                    ?: throw ArgumentRuntimeErrorException("toMap", listOf(list.single().type.resolved))
            // An empty list short-circuits to createMap() with no key or value types.
            return if (value.value.isEmpty()) {
                Creator.createMap()
            } else {
                // The list's single type argument must resolve to a StructType, and its two type
                // arguments become the map's key and value types.
                val pairProto =
                    value.type.resolved.typeArguments.single().resolved as StructType
                val fromType = pairProto.typeArguments[0]
                val toType = pairProto.typeArguments[1]
                val values =
                    value.value
                        .associate { pair ->
                            val entry = (pair as? StructValue) ?: throw ArgumentRuntimeErrorException("toMap", listOf(pair.type.resolved))
                            // The key and value are the first two slot values in the slots map's
                            // iteration order.
                            val entryValues = entry.slots.values.toList()
                            // associate keeps the last entry for a repeated key, so pairs (a, 1)
                            // and (a, 2) give {a: 2}.
                            entryValues[0] to entryValues[1]
                        }
                Creator.createMap(values, fromType, toType)
            }
        }

        /**
         * Orders values only when both are scalar values of the same runtime class whose
         * underlying values are Comparable; any other combination raises
         * ArgumentRuntimeErrorException reporting sort().
         */
        private object ValueComparator : Comparator<Value> {
            override fun compare(
                o1: Value?,
                o2: Value?,
            ): Int {
                if (o1 == null || o2 == null) {
                    throw NullPointerException("Null input to ValueComparator: $o1 $o2")
                }

                // Comparing runtime classes before the values means mixed kinds, such as a number
                // and a text, fail instead of being ordered.
                if (o1::class.java != o2::class.java) {
                    throw ArgumentRuntimeErrorException("sort()", listOf(o1, o2).map { it.type.resolved })
                }

                if (o1 !is ScalarValue || o2 !is ScalarValue) {
                    throw ArgumentRuntimeErrorException("sort()", listOf(o1, o2).map { it.type.resolved })
                }

                val v1 = o1.value
                val v2 = o2.value

                // For a NumberValue the underlying value is a BigDecimal, and compareTo ignores
                // scale, so 1.0 and 1.00 compare as equal.
                return if (v1 is Comparable<*> && v2 is Comparable<*>) {
                    @Suppress("UNCHECKED_CAST")
                    (v1 as Comparable<Any?>).compareTo(v2)
                } else {
                    throw ArgumentRuntimeErrorException(
                        "sort()",
                        listOf(o1, o2).map {
                            it.type.resolved
                        },
                    )
                }
            }
        }

        /**
         * Shadows the outer helper within ListMethods and narrows the receiver to ListValue, so
         * list-only lambda operations reject sets.
         */
        private fun checkCollectionOperationType(
            name: String,
            input: List<Value>,
        ): Pair<ListValue, FunctionValue> {
            check(input.size == 2) { "$name() requires 2 input arguments" }
            val collection =
                input[0] as? ListValue
                    ?: throw ArgumentRuntimeErrorException(name, listOf(input[0].type.resolved))
            val func =
                input[1] as? FunctionValue
                    ?: throw ArgumentRuntimeErrorException(name, listOf(input[1].type.resolved))
            return collection to func
        }
    }

    /**
     * Set-only built-ins, each narrowing the receiver to SetValue and returning sets built through
     * Creator.createSet.
     */
    object SetMethods {
        const val toList = "/Set<T>::lang/collection/toList"

        val stdlibFunctions: Map<String, NativeImpl> =
            mapOf(
                "/Set<T>::lang/collection/filter" to Native.withRuntime(::filterImpl),
                "/Set<T>::lang/collection/plus" to Native.create(::concatImpl),
                toList to Native.create(::toListImpl),
                "/Set<T>::lang/collection/with" to Native.create(::withImpl),
                "/Set<T>::lang/collection/without" to Native.create(::withoutImpl),
                "/Set<T>::lang/collection/takeFirst" to Native.create(::takeFirstImpl),
                "/Set<T>::lang/collection/takeLast" to Native.create(::takeLastImpl),
            )

        /**
         * The right-hand elements follow the left-hand ones in iteration order.
         */
        private fun concatImpl(list: List<Value>): Value {
            val lhs =
                list[0] as? SetValue
                    ?: throw ArgumentRuntimeErrorException("plus", listOf(list[0].type.resolved))
            val rhs =
                list[1] as? SetValue
                    ?: throw ArgumentRuntimeErrorException("plus", listOf(list[1].type.resolved))
            return Creator.createSet(lhs.value + rhs.value)
        }

        /**
         * Adds the element to the set's elements and builds a new set from the result.
         */
        private fun withImpl(list: List<Value>): Value {
            val collection =
                list[0] as? SetValue
                    ?: throw ArgumentRuntimeErrorException("add", listOf(list[0].type.resolved))
            return Creator.createSet(collection.value + list[1])
        }

        /**
         * Removes the equal element, if present, and builds a new set.
         */
        private fun withoutImpl(list: List<Value>): Value {
            val collection =
                list[0] as? SetValue
                    ?: throw ArgumentRuntimeErrorException("remove", listOf(list[0].type.resolved))
            return Creator.createSet(collection.value - list[1])
        }

        private fun filterImpl(
            runtime: RuntimeDelegate,
            list: List<Value>,
        ): Value {
            val (collection, lambda) = checkCollectionOperationType("filter", list)
            val filtered = filter(collection, lambda, runtime)
            // LinkedHashSet keeps the kept elements in the set's iteration order.
            return Creator.createSet(filtered.toCollection(LinkedHashSet()))
        }

        private fun toListImpl(list: List<Value>): Value {
            val value =
                list.single() as? SetValue
                    ?: throw ArgumentRuntimeErrorException("toList", listOf(list.single().type.resolved))
            // The new list follows the set's iteration order.
            return Creator.createList(value.value.toList())
        }

        /**
         * Narrows the receiver to SetValue so that set filtering rejects lists.
         */
        private fun checkCollectionOperationType(
            name: String,
            input: List<Value>,
        ): Pair<SetValue, FunctionValue> {
            check(input.size == 2) { "$name() requires 2 input arguments" }
            val collection =
                input[0] as? SetValue
                    ?: throw ArgumentRuntimeErrorException(name, listOf(input[0].type.resolved))
            val func =
                input[1] as? FunctionValue
                    ?: throw ArgumentRuntimeErrorException(name, listOf(input[1].type.resolved))
            return collection to func
        }
    }

    /**
     * A list receiver is returned as the same instance; a set is copied into a new list in its
     * iteration order.
     */
    private fun asListImpl(list: List<Value>): Value {
        val value =
            list.single() as? CollectionValue
                ?: throw ArgumentRuntimeErrorException("asList", listOf(list.single().type.resolved))
        if (value is ListValue) return value
        return Creator.createList(value.value.toList())
    }
}
